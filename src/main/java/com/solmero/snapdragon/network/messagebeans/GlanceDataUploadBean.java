package com.solmero.snapdragon.network.messagebeans;

import java.util.List;

/**
 * The data a user agreed to share, as posted to the upload server. Gson writes it with the field
 * names as JSON keys.
 */
public class GlanceDataUploadBean {

	/** Customer installation id */
	private String ciid;

	private String deviceId;

	/** Upload time in millis, and the zone offset it was taken in, such as +0100 */
	private long uploadTime;

	private String uploadTimeTz;

	private String appVersion;

	private int appVersionCode;

	/** First install time in millis, and the zone offset then */
	private long firstInstallTime;

	private String firstInstallTimeTz;

	private boolean installedBatteryGuru;

	/** Data-sharing and user preferences as name/value pairs */
	private List<GlanceNVPBean> nvpList;

	/** Notification counters, one per package and version */
	private List<GlanceNotificationBean> notificationList;

	public void setCiid(String ciid) {
		this.ciid = ciid;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setUploadTime(long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public void setUploadTimeTz(String uploadTimeTz) {
		this.uploadTimeTz = uploadTimeTz;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setAppVersionCode(int appVersionCode) {
		this.appVersionCode = appVersionCode;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	public void setFirstInstallTimeTz(String firstInstallTimeTz) {
		this.firstInstallTimeTz = firstInstallTimeTz;
	}

	public void setInstalledBatteryGuru(boolean installedBatteryGuru) {
		this.installedBatteryGuru = installedBatteryGuru;
	}

	public void setNvpList(List<GlanceNVPBean> nvpList) {
		this.nvpList = nvpList;
	}

	public void setNotificationList(List<GlanceNotificationBean> notificationList) {
		this.notificationList = notificationList;
	}
}
