/*
 * Builds the bean sent in a data upload. It first refreshes the stored install date, install time
 * zone and app version from the package manager, then copies those values and a few fixed fields
 * into the bean. It then adds every data-sharing preference, two computed averages and every user
 * preference as name/value pairs. Last, it adds one notification entry per matching key in the
 * notification preferences. Preferences are the only state shared between these steps, so
 * setCounters must run before anything reads them.
 */
package com.solmero.snapdragon.glance.data.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.NotificationPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;
import com.solmero.snapdragon.network.messagebeans.GlanceNVPBean;
import com.solmero.snapdragon.network.messagebeans.GlanceNotificationBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class that builds a data upload object
 * 
 */
public class DataUpload {

	/**
	 * Every name/value string is passed through Util.truncateString with this limit before it is
	 * added to the upload.
	 */
	private static final int VARCHAR_LIMIT = 4000;

	private static final Logger logger = GlanceLoggerFactory.getLogger();

	/**
	 * Create bean for upload
	 * 
	 * @param context - Android context
	 * @param ciid - Customer Installation ID
	 * @param nowMillis - Date (in millis) when upload was initiated
	 * @param nowTz - Current system time zone offset
	 * @param deviceId - Device ID
	 * @return bean for upload
	 */
	public GlanceDataUploadBean getDataUploadBean(Context context, String ciid, long nowMillis, String nowTz,
			String deviceId) {

		// Runs first so the version and install-date reads below see fresh values; on a first run
		// INSTALL_DATE would otherwise still read -1.
		setCounters(context);

		GlanceDataUploadBean dataUploadBean = new GlanceDataUploadBean();
		dataUploadBean.setCiid(ciid);
		dataUploadBean.setDeviceId(deviceId);
		dataUploadBean.setUploadTime(nowMillis);
		dataUploadBean.setUploadTimeTz(nowTz);

		DataSharingPreferences pref = DataSharingPreferences.get();
		dataUploadBean.setAppVersion(pref.getString(DataSharingPreferences.APP_VERSION, ""));
		dataUploadBean.setAppVersionCode(pref.getInt(DataSharingPreferences.APP_VERSION_CODE, 0));
		// Stays -1 if setCounters could not find the package and no date was stored earlier.
		dataUploadBean.setFirstInstallTime(pref.getLong(DataSharingPreferences.INSTALL_DATE, -1L));
		dataUploadBean.setFirstInstallTimeTz(pref.getString(DataSharingPreferences.INSTALL_DATE_TIMEZONE, ""));
		// True when the package toolbox returns a non-null app name for SBG.
		dataUploadBean.setInstalledBatteryGuru(PackageToolBox.get().getAppName(PackageToolBox.Packages.SBG) != null);

		List<GlanceNVPBean> nvpList = new ArrayList<GlanceNVPBean>();
		// Values of any stored type become strings through toString, so an int 3 is sent as "3".
		// The entries include the version and install values written by setCounters, so those
		// appear both as bean fields and as pairs.
		for (Map.Entry<String, ?> entry : DataSharingPreferences.get().getAll().entrySet()) {
			final GlanceNVPBean nvpBean = new GlanceNVPBean();
			nvpBean.setName(entry.getKey());
			String value = entry.getValue().toString();
			value = Util.truncateString(value, VARCHAR_LIMIT);
			nvpBean.setValue(value);
			nvpBean.setType(DataSharingPreferences.PREF_NAME);
			nvpList.add(nvpBean);
		}

		// The two averages come after the data-sharing pairs and before the user pairs.
		addAverages(pref, nvpList);

		// User preferences use the fixed type "USER", which keeps them apart from data-sharing
		// pairs that share a name.
		for (Map.Entry<String, ?> entry : UserPreferences.get().getAll().entrySet()) {
			final GlanceNVPBean nvpBean = new GlanceNVPBean();
			nvpBean.setName(entry.getKey());
			String value = entry.getValue().toString();
			value = Util.truncateString(value, VARCHAR_LIMIT);
			nvpBean.setValue(value);
			nvpBean.setType("USER");
			nvpList.add(nvpBean);
		}

		dataUploadBean.setNvpList(nvpList);
		dataUploadBean.setNotificationList(getNotifications());

		return dataUploadBean;
	}

	/**
	 * Helper function to add averages
	 * 
	 * @param pref - Data preferences
	 * @param nvpList - nvpList bean that will have averages added to it
	 */
	private void addAverages(DataSharingPreferences pref, List<GlanceNVPBean> nvpList) {

		// The average is sum divided by count as a float, for example sum 7 and count 2 give
		// "3.5". If either is zero the value stays 0.0, which also avoids dividing by a zero
		// count.
		int countPredictAppCallSum = pref.getInt(DataSharingPreferences.COUNT_PREDICT_APP_CALL_RESULT, 0);
		int countPredictAppCallCount = pref.getInt(DataSharingPreferences.COUNTER_PREDICT_APP_CALL, 0);
		float average = 0.0F;
		if ((countPredictAppCallSum != 0) && (countPredictAppCallCount != 0)) {
			average = (float) countPredictAppCallSum / (float) countPredictAppCallCount;
		}
		GlanceNVPBean bean = new GlanceNVPBean();
		bean.setName(DataSharingPreferences.AVERAGE_PREDICT_APP_CALL);
		bean.setValue(Util.truncateString(String.valueOf(average), VARCHAR_LIMIT));
		bean.setType(DataSharingPreferences.PREF_NAME);
		nvpList.add(bean);

		// Same rule as above for contact-call predictions, reusing the average variable after
		// resetting it to 0.
		int countPredictContactCallSum = pref.getInt(DataSharingPreferences.COUNT_PREDICT_CONTACT_CALL_RESULT, 0);
		int countPredictContactCallCount = pref.getInt(DataSharingPreferences.COUNTER_PREDICT_CONTACT_CALL, 0);
		average = 0.0F;
		if ((countPredictContactCallSum != 0) && (countPredictContactCallCount != 0)) {
			average = (float) countPredictContactCallSum / (float) countPredictContactCallCount;
		}
		bean = new GlanceNVPBean();
		bean.setName(DataSharingPreferences.AVERAGE_PREDICT_CONTACT_CALL);
		bean.setValue(Util.truncateString(String.valueOf(average), VARCHAR_LIMIT));
		bean.setType(DataSharingPreferences.PREF_NAME);
		nvpList.add(bean);
	}

	/**
	 * Update preference metrics and versioning information
	 * 
	 * @param context - Android context
	 */
	void setCounters(Context context) {

		// -1 means no install date was ever stored. The install date and zone are written once,
		// while the version name and code are overwritten on every call so an app update shows up.
		long installDate = DataSharingPreferences.get().getLong(DataSharingPreferences.INSTALL_DATE, -1L);
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (installDate < 0) {
				DataSharingPreferences.get().setValue(DataSharingPreferences.INSTALL_DATE, packageInfo.firstInstallTime);
				// The offset is the device's offset when this first runs, not at install time,
				// formatted by pattern "Z", for example "+0100".
				String tz = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());
				DataSharingPreferences.get().setValue(DataSharingPreferences.INSTALL_DATE_TIMEZONE, tz);
			}
			DataSharingPreferences.get().setValue(DataSharingPreferences.APP_VERSION, packageInfo.versionName);
			DataSharingPreferences.get().setValue(DataSharingPreferences.APP_VERSION_CODE, packageInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			// When the package is not found nothing is stored, and the upload goes on with earlier
			// or default values.
			logger.e("DataUpload.setCounters() ERROR", e);
		}
	}

	/**
	 * Get notifications
	 * 
	 * @return list of notifications
	 */

	private List<GlanceNotificationBean> getNotifications() {

		List<GlanceNotificationBean> notificationList = new ArrayList<GlanceNotificationBean>();
		NotificationPreferences notificationPref = NotificationPreferences.get();
		for (Map.Entry<String, ?> entry : notificationPref.getAll().entrySet()) {
			String key = entry.getKey();
			// A key such as "A_pkg_ver_SUCCESS" pairs with the count key "A_pkg_ver_COUNT".
			// Replace changes every "SUCCESS" in the key, not just the suffix.
			if (key.endsWith("_SUCCESS")) {
				String countKey = key.replace("SUCCESS", "COUNT");
				// The count is stored as a long and cast to int; it is 0 when the count key is
				// absent.
				int count = (int) notificationPref.getLong(countKey, 0);
				boolean success = notificationPref.getBoolean(key, false);
				String[] arr = key.split("_");
				// Only keys that split into exactly four parts are used. A package name or version
				// containing an underscore adds parts, so that key is skipped.
				if (arr.length == 4) {
					String pkg = arr[1];
					String version = arr[2];
					GlanceNotificationBean bean = new GlanceNotificationBean();
					bean.setPkg(pkg);
					bean.setAppVersion(version);
					bean.setSuccess(success);
					bean.setCount(count);
					notificationList.add(bean);
				}
			}
		}
		return notificationList;
	}
}
