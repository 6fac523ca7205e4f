/*
 * At application startup, when the debug check passes, reads the stored path of the last
 * uncaught-exception report. If a path is present it posts a notification that opens the file in a
 * text viewer, then clears the stored path so the same report is announced once. The key-value
 * store is acquired for each single read or write and released right after.
 */
package com.solmero.snapdragon.glance.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.snapdragon.glance.R;

public class GlanceDebug {
	public static void handleGlanceApplicationStartup(Context context) {
		if (Util.isDebugOrVerboseEnabled()) {
			notifyUncaughtException(context);
		}
	}

	private static void notifyUncaughtException(Context context) {
		String exceptionPath = getValue("LAST_UNCAUGHT_EXCEPTION");
		// A null or empty value means no pending report; clearing writes an empty string, which
		// this check treats the same way.
		if (exceptionPath != null && exceptionPath.length() > 0) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			final String oFileName = "file://" + exceptionPath;
			intent.setDataAndType(Uri.parse(oFileName), "text/plain");
			PendingIntent pIntent = PendingIntent.getActivity(
					context,
					0,
					intent, 
					0);

			Notification.Builder builder = new Notification.Builder(context)
					.setContentTitle("Glance exception")
					.setContentText("Check console logs or tap to open in text viewer.")
					.setContentIntent(pIntent)
					.setSmallIcon(R.drawable.sg_icon);

			// The id is the clock value cut to int, so a new report generally gets its own
			// notification rather than replacing an earlier one.
			notificationManager.notify((int) System.currentTimeMillis(),
					builder.build());
			
			setValue("LAST_UNCAUGHT_EXCEPTION", "");
		}
	}

	/**
	 * Returns null if the store throws; the error is logged and the store is released either way.
	 */
	private static String getValue(String key) {
		KeyValueInterface keyValueDao = ConsiaDatabaseFactory.getInstance().getDb()
				.getKeyValueDao();

		String value = null;
		try {
			value = keyValueDao.getStringValue(key);
		} catch (PersistenceException e) {
			Log.e("GlanceDebug", "Problem getting stat value for name: " + key + " with error " +
					e.getMessage());
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}

		return value;
	}
	private static void setValue(String key, String value) {
		KeyValueInterface keyValueDao = ConsiaDatabaseFactory.getInstance().getDb()
				.getKeyValueDao();

		try {
			keyValueDao.setValue(key, value);
		} catch (PersistenceException e) {
			Log.e("GlanceDebug", "Problem setting stat value: " + value + " for name: " + key + " with error " +
					e.getMessage());
		} finally {
			ConsiaDatabaseFactory.getInstance().release();
		}
	}
}
