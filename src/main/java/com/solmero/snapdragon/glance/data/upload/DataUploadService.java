/*
 * Runs as a wakeful intent service that uploads usage data when the user has opted in to sharing
 * and shouldUpload allows it. On upload it gets or creates a stored ciid, builds the bean with
 * DataUpload and sends it through the network API. Only after that call returns does it store the
 * scheduled time as the last upload time. Any exception inside the try is logged and leaves that
 * time unchanged, so a later run tries again.
 */
package com.solmero.snapdragon.glance.data.upload;

import android.content.Intent;

import com.google.inject.Inject;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.SnapdragonSystemUtils;
import com.solmero.consia.app.common.services.RoboWakefulIntentService;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Intent service responsible for uploading data
 * 
 */
public class DataUploadService extends RoboWakefulIntentService {

	private static final Logger logger = GlanceLoggerFactory.getLogger();

	@Inject
	private DeviceInfo deviceInfo;

	@Inject
	private NetworkApi networkApi;

	public DataUploadService() {
		super("DataUploadService");
	}

	@Override
	public void doWakefulWork(Intent intent, long scheduledTimeMillis) {

		String deviceId = SnapdragonSystemUtils.getDeviceId(deviceInfo);

		try {
			boolean optin = UserPreferences.get().isShareDataEnabled();

			if (optin) {
				if (shouldUpload(scheduledTimeMillis)) {

					String ciid = getCiid();

					DataUpload dataUpload = new DataUpload();
					GlanceDataUploadBean dataUploadBean = dataUpload.getDataUploadBean(this, ciid,
							scheduledTimeMillis, getTimeZoneOffset(), deviceId);

					// If this call throws, or result is null when it is logged below, the catch
					// runs and the upload time is not saved.
					DataUploadResultBean result = networkApi.getGlanceResource().uploadData(dataUploadBean);
					logger.d("DataUploadService.doWakefulWork: data upload result: %s", result.getResult());

					// The scheduled time is stored, not the finishing time, so the next interval
					// is counted from when this run was scheduled.
					SystemPreferences.get().setValue(SystemPreferences.LAST_DATA_UPLOAD_TIME, scheduledTimeMillis);
				}

			}
			else {
				logger.d("DataUploadService.doWakefulWork: user has opted out, not uploading data");

			}
		}
		catch (Exception e) {
			logger.e("DataUploadService.doWakefulWork: error uploading data", e);
		}

	}

	/**
	 * Determine if data should be queued for upload
	 * 
	 * @param nowMillis - Date (in millis) when upload was initiated
	 * @return true if data should be uploaded, false otherwise
	 */
	private boolean shouldUpload(long nowMillis) {

		SystemPreferences prefs = SystemPreferences.get();
		// Default 0 means no upload yet, so the time check passes on the first run when a
		// connection is present.
		long lastUploadTime = prefs.getLong(SystemPreferences.LAST_DATA_UPLOAD_TIME, 0);
		long timeSinceMobileUpload = nowMillis - lastUploadTime;

		boolean enoughTimePassedForMobileUpload = false;
		boolean presentInCoverage = false;
		// There are two tiers. The check with flag false uses the mobile interval, default 7 days;
		// the check with flag true uses the wifi interval, default 2 days. For example, 3 days
		// after the last upload, the mobile test fails (3 < 7) and only a wifi connection allows
		// the upload (3 >= 2).
		int mobileCycle = prefs.getInt(SystemPreferences.DATA_UPLOAD_INTERVAL_MOBILE, 7);
		boolean connected = AndroidSystemUtils.isConnected(getApplicationContext(), false);

		// Intervals are in days: 7 days is 604,800,000 ms. If the clock is earlier than the last
		// upload, the difference is negative and nothing is uploaded.
		if (timeSinceMobileUpload >= (mobileCycle * GlanceApplication.Constants.ONE_DAY_MILLIS) && connected) {
			enoughTimePassedForMobileUpload = true;
			presentInCoverage = true;
			logger.d("DataUploadService.shouldUpload: upload via mobile is allowed, time since last upload > %s",
					SystemPreferences.DATA_UPLOAD_INTERVAL_MOBILE);
		}
		else {
			// mobile upload not yet allowed

			// can we upload via wifi?

			int wifiCycle = prefs.getInt(SystemPreferences.DATA_UPLOAD_INTERVAL_WIFI, 2);
			boolean wifiConnected = AndroidSystemUtils.isConnected(getApplicationContext(), true);
			if ((timeSinceMobileUpload >= (wifiCycle * GlanceApplication.Constants.ONE_DAY_MILLIS))
					&& wifiConnected) {
				enoughTimePassedForMobileUpload = true;
				presentInCoverage = true;
				logger.d("DataUploadService.shouldUpload: upload via wifi is allowed,time since last upload > %s",
						SystemPreferences.DATA_UPLOAD_INTERVAL_WIFI);
			}
			else {
				// Logged when neither tier passes, showing the elapsed time and both connection
				// flags.
				logger.d("DataUploadService.shouldUpload: donot upload %d %s %s", timeSinceMobileUpload,
						connected, wifiConnected);
			}
		}
		// Both flags are always set together, so this is true exactly when one tier passed.
		return enoughTimePassedForMobileUpload && presentInCoverage;
	}

	/**
	 * Get or generate a new CIID
	 * 
	 * @return the CIID
	 * @throws Exception
	 */
	private String getCiid() throws Exception {
		// Null when no ciid is stored; isValidCiid decides, and a rejected value is replaced.
		String ciid = SystemPreferences.get().getString(SystemPreferences.SDA_CIID, null);
		if (!SnapdragonSystemUtils.isValidCiid(ciid)) {
			ciid = SnapdragonSystemUtils.generateCiid(this);
			// Stored so later uploads send the same ciid.
			SystemPreferences.get().setValue(SystemPreferences.SDA_CIID, ciid);
		}
		return ciid;
	}

	/**
	 * Get current time timezone offset
	 * 
	 * @return timezone offset
	 */
	private String getTimeZoneOffset() {
		// Uses the default locale and zone; pattern "Z" gives an offset such as "-0500".
		SimpleDateFormat sdf = new SimpleDateFormat("Z");
		return sdf.format(new Date());
	}
}
