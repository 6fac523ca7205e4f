/*
 * Drives DataUploadService as charging does: ChargingReceiver gets ACTION_POWER_CONNECTED, the
 * DataUploadService intent it starts is picked out and handled on the test thread, and the outcome
 * is read from the last upload time in SystemPreferences and from the uploads StandInServer saved.
 * The tests cover the payload's fields and computed values, when sending is allowed, and an upload
 * with no server running. setUp initialises every preference singleton, Consia and its bootstrap
 * before each test.
 */
package com.solmero.snapdragon.glance.data.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solmero.consia.ConsiaApplication;
import com.solmero.snapdragon.glance.data.StandInServer;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.NotificationPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.receivers.ChargingReceiver;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataUploadServiceTest {

	/**
	 * Preference key of the last upload time; 0, the default read in charge, means no upload
	 * recorded.
	 */
	private static final String LAST_UPLOAD = "SDA_LAST_DATA_UPLOAD_TIME";

	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SystemPreferences.init(app);
		UserPreferences.init(app);
		DataSharingPreferences.init(app);
		NotificationPreferences.init(app);
		PackageToolBox.init(app);
		ConsiaApplication.create(app, true);
		Util.bootStrapConsia(app);
		// Sharing is on by default; sendsOnlyWhenSharingAndDue turns it off first.
		UserPreferences.get().setShareDataEnabled(true);
	}

	/**
	 * Puts the phone on charge and runs the upload service that ChargingReceiver starts, created
	 * with the application's injector.
	 *
	 * @return the last upload time afterwards
	 */
	private long charge() {
		new ChargingReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		Intent started;
		// Skips any other services the receiver started; if none is DataUploadService, started
		// becomes null and the loop ends in a NullPointerException.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!DataUploadService.class.getName().equals(started.getComponent().getClassName()));
		// handleIntent runs the service's work synchronously, so the upload is done when charge
		// reads the time.
		Robolectric.buildIntentService(DataUploadService.class, started).create().handleIntent();
		return SystemPreferences.get().getLong(LAST_UPLOAD, 0);
	}

	@Test
	public void uploadsSharedDataWhenCharging() throws Exception {
		// 30 results over 12 calls is the 2.5 average expected in the upload.
		DataSharingPreferences.get().setValue("COUNT_PREDICT_APP_CALL_RESULT", 30);
		DataSharingPreferences.get().setValue("COUNTER_PREDICT_APP_CALL", 12);
		StandInServer server = new StandInServer();
		long last;
		try {
			last = charge();
		}
		finally {
			// Stopped in finally even if charge throws; the uploads stay as files in the temporary
			// directory and are read after stopping.
			server.stop();
		}
		List<JsonObject> uploads = server.uploads();
		assertEquals(1, uploads.size());
		JsonObject upload = uploads.get(0);
		assertTrue(last > 0);
		assertEquals(last, upload.get("uploadTime").getAsLong());
		assertEquals(SystemPreferences.get().getString("SDA_CIID", null), upload.get("ciid").getAsString());
		// The device id begins with Build.MODEL.
		assertTrue(upload.get("deviceId").getAsString().startsWith(Build.MODEL));
		Map<String, String> values = new HashMap<String, String>();
		// Flattens each name-value pair to a "type/name" key so single values can be asserted.
		for (JsonElement nvp : upload.getAsJsonArray("nvpList")) {
			JsonObject o = nvp.getAsJsonObject();
			values.put(o.get("type").getAsString() + "/" + o.get("name").getAsString(), o.get("value").getAsString());
		}
		assertEquals("2.5", values.get("DATA_SHARING/AVERAGE_PREDICT_APP_CALL"));
		assertEquals("12", values.get("DATA_SHARING/COUNTER_PREDICT_APP_CALL"));
		assertEquals("true", values.get("USER/SHARE_DATA_ENABLED"));
	}

	/**
	 * Nothing is sent with sharing off, nor 3 days after the last upload on mobile; on wifi it is.
	 */
	@Test
	public void sendsOnlyWhenSharingAndDue() throws Exception {
		StandInServer server = new StandInServer();
		try {
			UserPreferences.get().setShareDataEnabled(false);
			// With sharing off nothing is sent and the time stays unset.
			assertEquals(0, charge());

			UserPreferences.get().setShareDataEnabled(true);
			// A last upload three days ago, with Robolectric's default active network, leaves the
			// time unchanged and the server empty.
			long threeDaysAgo = System.currentTimeMillis() - 3 * DAY;
			SystemPreferences.get().setValue(LAST_UPLOAD, threeDaysAgo);
			assertEquals(threeDaysAgo, charge());
			assertEquals(0, server.uploads().size());

			// A connected wifi network makes the same upload go, moving the time past three days
			// ago.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
							ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			assertTrue(charge() > threeDaysAgo);
			assertEquals(1, server.uploads().size());
		}
		finally {
			server.stop();
		}
	}

	/** With both servers down the upload fails and the last upload time stays unset. */
	@Test
	public void failedUploadLeavesTimeUnset() {
		// No StandInServer is started here, so the upload fails and the time keeps its default 0.
		assertEquals(0, charge());
	}
}
