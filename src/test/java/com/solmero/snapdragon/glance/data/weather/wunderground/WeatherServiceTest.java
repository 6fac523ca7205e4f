/*
 * Runs WeatherService as its alarm does, through WeatherServiceReceiver, with a last known network
 * location near London set in Robolectric's LocationManager. With StandInServer up, the current
 * conditions are stored in SystemPreferences and a WEATHER_UPDATED broadcast is sent. With no
 * server, the failed lookup schedules one retry alarm marked IS_A_RETRY, and a failing retry
 * schedules none.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.solmero.snapdragon.glance.data.StandInServer;
import com.solmero.snapdragon.glance.data.weather.WeatherUpdateListener;
import com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.model.CurrentForecastModel;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherServiceTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SystemPreferences.init(app);
		// Read by the service as the last known location; the stored display location is then
		// checked against London.
		Location london = new Location(LocationManager.NETWORK_PROVIDER);
		london.setLatitude(51.5);
		london.setLongitude(-0.12);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
	}

	/** Fires the alarm's receiver and runs the service it starts. */
	private void runAlarm(Intent alarm) {
		// The receiver starts the service; its intent is taken from the shadow application and
		// handled synchronously.
		new WeatherServiceReceiver().onReceive(app, alarm);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(WeatherService.class, started).create().handleIntent();
	}

	/**
	 * Scans every broadcast sent so far for the WEATHER_UPDATED action.
	 */
	private boolean weatherUpdatedSent() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (WeatherUpdateListener.WEATHER_UPDATED.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void storesCurrentConditionsOfTheLocation() throws Exception {
		StandInServer server = new StandInServer();
		try {
			// A plain intent, without IS_A_RETRY, stands for the first, scheduled attempt.
			runAlarm(new Intent());
		}
		finally {
			server.stop();
		}
		CurrentForecastModel weather = SystemPreferences.get().getCurrentWeather();
		assertEquals("London, United Kingdom", weather.getDisplayLocation().getFull());
		assertTrue(weatherUpdatedSent());
	}

	/** A failed lookup sets one retry alarm; a failed retry sets none. */
	@Test
	public void failedLookupSchedulesOneRetry() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		// No server is running, so this lookup fails.
		runAlarm(new Intent());
		// getNextScheduledAlarm also removes the alarm it returns.
		ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
		assertFalse(weatherUpdatedSent());
		Intent retryIntent = shadowOf(retry.operation).getSavedIntent();
		assertTrue(retryIntent.getBooleanExtra("IS_A_RETRY", false));
		// 299000 ms is one second under five minutes, leaving room for time spent since
		// scheduling.
		assertTrue(retry.getTriggerAtMs() > System.currentTimeMillis() + 299000);

		// Runs again with the retry's own intent, so the service sees IS_A_RETRY true.
		runAlarm(retryIntent);
		// The first retry was already removed when read, so null means this failed retry scheduled
		// no alarm.
		assertNull(alarms.getNextScheduledAlarm());
	}
}
