/*
 * Turns an alarm broadcast into a wake-locked start of WeatherService and passes along the
 * intent's extras, so a retry flag set by WeatherService reaches the next run.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmero.consia.app.common.services.WakeLockManager;

/**
 * Receives alarms to trigger weather service(s).
 * 
 * 
 */
public class WeatherServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		WakeLockManager.startWakeLockService(context, WeatherService.class, bundle);
	}
}
