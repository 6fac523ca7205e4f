package com.solmero.snapdragon.network.messagebeans;

/**
 * Notification counter of one package and version: whether it succeeded, and how often.
 */
public class GlanceNotificationBean {

	private String pkg;

	private String appVersion;

	private boolean success;

	private int count;

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
