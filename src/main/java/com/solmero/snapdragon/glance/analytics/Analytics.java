/*
 * Sends one screen view named "home" to Google Analytics through EasyTracker, off the calling
 * thread. doAnalytics starts a background task that binds the tracker to the stored context, sets
 * debug logging, then sends and dispatches the view.
 */
package com.solmero.snapdragon.glance.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

public class Analytics {

	
	private static final Logger logger = GlanceLoggerFactory.getLogger();
	
	private Context context;

	private boolean debugMode = false;

	public Analytics(Context context, boolean debugMode) {
		this.context = context;
		this.debugMode = debugMode;
	}

	public Analytics(Context context) {
		this(context, false);
	}

	private void pingGoogleAnalytics() {

		logger.d("Analytics(): pinging: %s", "GA");

		EasyTracker.getInstance().setContext(context);

		// setDebug is called only when the package has no ga_debug bool resource or debugMode is
		// true; otherwise the debug flag is left untouched.
		if (context.getResources().getIdentifier("ga_debug", "bool",
				context.getPackageName()) == 0 || debugMode) {

			GoogleAnalytics.getInstance(context).setDebug(debugMode);
		}
		
		EasyTracker.getTracker().sendView("home");
		EasyTracker.getInstance().dispatch();
	}

	private final class PingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("Analytics");

			pingGoogleAnalytics();

			return null;
		}
	}

	public void doAnalytics() {

		// A new task is made on each call, since an AsyncTask instance can be executed only once.
		new PingTask().execute();

	}
}
