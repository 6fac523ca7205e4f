/*
 * Keeps the periodic prediction and weather broadcasts, and the headset monitor service, in step
 * with the user's setting. scheduleServicesIfLaunchOnPower starts all three only after the EULA is
 * accepted and showing on power press is enabled; cancelServices stops them again. Each alarm is
 * identified by a PendingIntent rebuilt on demand for its receiver class, so the one used to
 * cancel matches the one used to schedule. Scheduling cancels first, so repeated calls leave one
 * alarm per receiver.
 */
package com.solmero.snapdragon.glance.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.data.predict.PredictServiceReceiver;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherServiceReceiver;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.services.HeadsetMonitorService;

import javax.annotation.Nonnull;

public class Scheduler {
  private final static Logger logger = GlanceLoggerFactory.getLogger();

  private final Context context;
  private final AlarmManager alarmManager;

  public Scheduler(@Nonnull Context context) {
    this.context = context;
    this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }

  /**
   * Schedule services if {@link UserPreferences#showWhenPowerPressed()} is true
   */
  public void scheduleServicesIfLaunchOnPower() {
    // Both preference singletons must already be initialized before this runs.
    if (SystemPreferences.get().isEulaAccepted() &&
        UserPreferences.get().showWhenPowerPressed()) {
      logger.i("Scheduler: (re)scheduling services.");
      schedulePredictService(true);
      scheduleWeatherService();
      context.startService(HeadsetMonitorService.getIntent(context));
    } else {
      logger.i("Scheduler: cannot (re)schedule services.");
    }
  }

  /**
   * Cancels scheduled services
   */
  public void cancelServices() {
    logger.i("Scheduler: cancelling services.");
    // Cancellation matches on an equal PendingIntent (same receiver class, request code 0), so a
    // freshly built one removes the earlier alarm.
    alarmManager.cancel(getPredictServiceIntent());
    alarmManager.cancel(getWeatherServiceIntent());
    context.stopService(HeadsetMonitorService.getIntent(context));
  }

  /**
   * Schedules the repeating prediction service
   *
   * @param immediately if true, service will be scheduled to run immediately
   */
  public void schedulePredictService(boolean immediately) {
    // schedule repeating prediction requests
    final long predictUpdateFrequency = SystemPreferences.get().getLong(
        SystemPreferences.PREDICTIONS_UPDATE_FREQUENCY,
        GlanceApplication.Constants.PREDICTIONS_UPDATE_FREQUENCY_DEFAULT);

    // With immediately false, the first run waits one full period. For example, a frequency of
    // 3600000 ms called at time T first fires at T+3600000 and then every hour.
    long triggerTime;
    if (immediately) {
      triggerTime = System.currentTimeMillis();
    } else {
      triggerTime = System.currentTimeMillis() + predictUpdateFrequency;
    }

    final PendingIntent intent = getPredictServiceIntent();
    // Cancelling first ensures an earlier schedule with a different period does not remain
    // alongside the new one.
    alarmManager.cancel(intent);
    // RTC_WAKEUP measures time by the wall clock and wakes the device when the alarm fires.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        triggerTime,
        predictUpdateFrequency,
        intent);
  }

  private PendingIntent getPredictServiceIntent() {
    final Intent intent = new Intent(context, PredictServiceReceiver.class);
    // Both services use request code 0, but their different receiver classes keep the prediction
    // and weather PendingIntents apart. FLAG_UPDATE_CURRENT reuses an existing match.
    return PendingIntent.getBroadcast(context,
        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Unlike schedulePredictService, the first weather run is always immediate, followed by one run
   * per configured period.
   */
  private void scheduleWeatherService() {
    final long weatherUpdateFrequency = SystemPreferences.get().getLong(
        SystemPreferences.WEATHER_UPDATE_FREQUENCY,
        GlanceApplication.Constants.WEATHER_UPDATE_FREQUENCY_DEFAULT);

    final PendingIntent intent = getWeatherServiceIntent();
    alarmManager.cancel(intent);
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis(),
        weatherUpdateFrequency,
        intent);
  }

  private PendingIntent getWeatherServiceIntent() {
    final Intent intent = new Intent(context, WeatherServiceReceiver.class);
    return PendingIntent.getBroadcast(context,
        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
