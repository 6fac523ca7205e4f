/*
 * Fetches current weather conditions for the location the network provider last knew, under a wake
 * lock. The lookup URL is built from string resources for the URL format and API key. The JSON
 * reply is stored in system preferences. On success, a WEATHER_UPDATED broadcast goes out. On
 * failure, a first run sets a one-shot alarm to WeatherServiceReceiver carrying a retry extra, and
 * that receiver starts this service again. A failed retry run schedules nothing more, so each
 * first failure leads to at most one retry.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.weather.WeatherUpdateListener;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.util.JSONHttpClient;

/**
 * Intent service responsible for executing weather lookups against wunderground using Android's last known location
 * 
 */
public class WeatherService extends WakeLockIntentService {

	private static final Logger logger = GlanceLoggerFactory.getLogger();

	/**
	 * Marks a run started by the retry alarm; only the extra's presence is checked, not its value.
	 */
	private static final String EXTRA_IS_A_RETRY = "IS_A_RETRY";

	public WeatherService() {
		super("WeatherService");
	}

	/**
	 * Not used, we don't want to control service binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void doWakefulWork(Intent intent, long timeMillis) {

		logger.d("WeatherService: running...");

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Uses only the cached fix from the network provider and requests no new fix; null when
		// none is cached.
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		boolean success = true;

		if (location == null) {
			logger.e("WeatherService: weather lookup cannot execute. Unable to obtain last known location from device.");
			success = false;
		}
		else {
			success = getCurrentConditions(location);
		}

		// Notify interested receivers, if the weather was updated.
		if (success) {
			Intent broadcastIntent = new Intent(WeatherUpdateListener.WEATHER_UPDATED);
			sendBroadcast(broadcastIntent);
		}
		else if (!intent.hasExtra(EXTRA_IS_A_RETRY)) {
			scheduleWeatherServiceRetry();
		}

		logger.d("WeatherService: finished");
	}

	/**
	 * Perform weather lookup using supplied location data, store the results if successful.
	 * 
	 * @param location - Current device location
	 * @return weather updated?
	 */
	private boolean getCurrentConditions(Location location) {

		logger.d("WeatherService: looking up weather for location: %s", location);

		boolean success = true;

		try {
			String urlFormat = getString(R.string.weather_api_current_conditions_url);
			String apiKey = getString(R.string.weather_api_key);

			WeatherUrl weatherUrl = new WeatherUrl(this, urlFormat, apiKey, location.getLatitude(),
					location.getLongitude());

			long start = System.currentTimeMillis();

			// Null and empty replies are both treated as failure by TextUtils.isEmpty below.
			String json = JSONHttpClient.getJSON(weatherUrl.create());

			logger.d("WeatherService: took: %d ms", System.currentTimeMillis() - start);
			logger.v("WeatherService: JSON: %s", json);

			if (TextUtils.isEmpty(json)) {
				logger.e("WeatherService: empty JSON returned from wunderground");
				success = false;
			}
			else {
				// Written only for a non-empty reply, so a failed lookup keeps the previous
				// conditions.
				SystemPreferences.get().putCurrentWeatherConditions(json);
			}

		}
		catch (Exception e) {
			// Any exception, including an IOException from building the URL, counts as failure and
			// can lead to a retry.
			logger.e("WeatherService: getting weather conditions failed:", e);
			success = false;
		}

		return success;
	}

	/**
	 * Schedule WeatherServiceReceiver to try again in X MS
	 */
	private void scheduleWeatherServiceRetry() {
		// A stored period overrides the default constant from GlanceApplication.
		long retryPeriodMillis = SystemPreferences.get().getLong(SystemPreferences.WEATHER_RETRY_PERIOD,
				GlanceApplication.Constants.WEATHER_RETRY_PERIOD);
		Intent intent = new Intent(this, WeatherServiceReceiver.class);
		intent.putExtra(EXTRA_IS_A_RETRY, true);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time now plus the period and wakes the device if it is
		// asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + retryPeriodMillis, alarmIntent);
	}

}
