/*
 * Android application class that sets up shared state when the process starts and launches the app
 * when the screen turns off. onCreate stores the context, installs logging and crash handling,
 * initialises the preference stores, seeds default system settings, enables the notification
 * listener for the OS version and registers the screen-off receiver. That receiver either opens
 * MainActivity at once or schedules LaunchGlanceReceiver through an alarm, and it then starts
 * PredictService. The static context and density fields are only filled in by onCreate, so callers
 * depend on it having run.
 */
package com.solmero.snapdragon.glance;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.UncaughtExceptionHandler;
import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.client.logging.LogCatLogger;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.data.predict.PredictService;
import com.solmero.snapdragon.glance.logging.GlanceLoggerBinder;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.notifications.listener.BasicNotificationEventService;
import com.solmero.snapdragon.glance.notifications.listener.NotificationAndMediaService;
import com.solmero.snapdragon.glance.notifications.listener.NotificationEventManager;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.NotificationPreferences;
import com.solmero.snapdragon.glance.preferences.NotificationUtilPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.receivers.LaunchGlanceReceiver;
import com.solmero.snapdragon.glance.ui.FinishActivity;
import com.solmero.snapdragon.glance.ui.MainActivity;
import com.solmero.snapdragon.glance.util.GlanceDebug;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Locale;

public class GlanceApplication extends Application {

  /**
   * Replaced in onCreate by the LogCat logger that initLogging builds.
   */
  private static Logger logger = GlanceLoggerFactory.getLogger();
  /**
   * Set as the first step of onCreate; startGlance and finishGlance call startActivity on it, so
   * they need onCreate to have run first.
   */
  private static Context applicationContext;
  public static final String TAG = "Glance";

  /** Logical screen density, e.g. 1.0 for mdpi, 1.5 for hdpi, 2.0 for xhdpi. */
  private static float screenDensity;

  /** Screen density in dots per inch, from DisplayMetrics. */
  private static int densityDpi;

  public static float getScreenDensity() {
    return screenDensity;
  }

  public static int getDensityDpi() {
    return densityDpi;
  }

  public static Context getAppContext() {
    return applicationContext;
  }

  public interface Constants {
    /** Predict API Constants */
    public static final int PREDICT_API_NUM_APPS = 10;
    public static final int PREDICT_API_NUM_CONTACTS = 6;
    public static final int MIN_PREDICT_API_VERSION = 5;

    /**
     * Times are in milliseconds: ONE_HR_MILLIS is 3,600,000 and ONE_DAY_MILLIS is 86,400,000.
     */
    public static final long ONE_MIN_MILLIS = 60 * 1000;
    public static final long ONE_HR_MILLIS = 60 * ONE_MIN_MILLIS;
    public static final long ONE_DAY_MILLIS = 24 * ONE_HR_MILLIS;
    public static final long ONE_YEAR_MILLIS = 31556952000L;

    /** Weather constants */
    public static final long CONSIA_API_TIME_OUT_SECS = 5;
    public static final long WEATHER_UPDATE_FREQUENCY_DEFAULT = ONE_HR_MILLIS;
    public static final long WEATHER_VALID_FOR_DEFAULT = ONE_HR_MILLIS * 2;
    public static final long WEATHER_RETRY_PERIOD = ONE_MIN_MILLIS * 5;
    public static final long PREDICTIONS_UPDATE_FREQUENCY_DEFAULT = ONE_MIN_MILLIS * 15;
    public static final long SERVICE_RESCHEDULE_PERIOD_DEFAULT = ONE_DAY_MILLIS;

    public static final long BLR_UPDATE_INTERVAL_DEFAULT = ONE_MIN_MILLIS * 10;
    /**
     * Evaluates to 10, because the default interval of 600,000 ms is greater than 60,000 ms.
     */
    public static final int BLR_ROUND_MINS = BLR_UPDATE_INTERVAL_DEFAULT > ONE_MIN_MILLIS ? 10 : 0;
    public static final int BLR_PERCENT = 0;
  }
  /**
   * Registered dynamically in registerScreenOffReceiver, because Android delivers
   * ACTION_SCREEN_OFF only to receivers registered at runtime.
   */
  private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      // Do nothing while a phone call is in progress.
      TelephonyManager telephonyManager = (TelephonyManager) GlanceApplication.this.
        getSystemService(TELEPHONY_SERVICE);

      // Acts only when no call is off hook and the user preference to show on power press is set.
      if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK
        && UserPreferences.get().showWhenPowerPressed()) {
        final int launchGlanceWhen = UserPreferences.get().getLaunchGlanceWhen();
        // A value of 0 launches at once; any other value is added to the current time as a delay
        // in milliseconds.
        if (launchGlanceWhen == 0) {
          startGlance();
        } else {
          AlarmManager alarmManager
            = (AlarmManager) GlanceApplication.this.getSystemService(Context.ALARM_SERVICE);
          Intent launchGlanceIntent = new Intent(context, LaunchGlanceReceiver.class);
          // The same request code, target and FLAG_UPDATE_CURRENT resolve to the same
          // PendingIntent, so cancel drops an alarm left by an earlier screen-off and only one
          // delayed launch stays scheduled.
          PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, launchGlanceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
          alarmManager.cancel(pendingIntent);
          // Launch Glance after the configured delay.
          alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + launchGlanceWhen,
            pendingIntent);

          finishGlance();
        }

        // Start the predict service.
        WakeLockManager.startWakeLockService(context, PredictService.class);
      }
    }
  };

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application context
   * rather than from an activity; CLEAR_TOP reuses an existing MainActivity in that task.
   */
  public static void startGlance() {
    Intent startMain = new Intent(applicationContext, MainActivity.class);
    startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    applicationContext.startActivity(startMain);
  }

  public static void finishGlance() {
    Intent finishActivity = new Intent(applicationContext, FinishActivity.class);
    finishActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    applicationContext.startActivity(finishActivity);
  }

  private static void initWeatherUnits() {
    // Only fills an unset preference: a default locale whose ISO3 country is "USA" gets Imperial,
    // and every other country gets Metric.
    if (UserPreferences.get().getWeatherUnits() == null) {
      String isoCountry = Locale.getDefault().getISO3Country();
      if ("USA".equals(isoCountry)) {
        UserPreferences.get().setWeatherUnits(UserPreferences.WeatherUnit.Imperial);
      } else {
        UserPreferences.get().setWeatherUnits(UserPreferences.WeatherUnit.Metric);
      }
    }
  }

  /**
   * Each setting is written only when getLong returns the -1 default, meaning no value is stored,
   * so stored values survive later starts.
   */
  private static void initSystemPreferences() {
    SystemPreferences systemPreferences = SystemPreferences.get();
    long val = systemPreferences.getLong(SystemPreferences.WEATHER_UPDATE_FREQUENCY, -1);
    if (val == -1) {
      systemPreferences.setValue(SystemPreferences.WEATHER_UPDATE_FREQUENCY, Constants.WEATHER_UPDATE_FREQUENCY_DEFAULT);
    }
    val = systemPreferences.getLong(SystemPreferences.WEATHER_VALID_FOR, -1);
    if (val == -1) {
      systemPreferences.setValue(SystemPreferences.WEATHER_VALID_FOR, Constants.WEATHER_VALID_FOR_DEFAULT);
    }
    val = systemPreferences.getLong(SystemPreferences.WEATHER_RETRY_PERIOD, -1);
    if (val == -1) {
      systemPreferences.setValue(SystemPreferences.WEATHER_RETRY_PERIOD, Constants.WEATHER_RETRY_PERIOD);
    }
    val = systemPreferences.getLong(SystemPreferences.PREDICTIONS_UPDATE_FREQUENCY, -1);
    if (val == -1) {
      systemPreferences.setValue(SystemPreferences.PREDICTIONS_UPDATE_FREQUENCY, Constants.PREDICTIONS_UPDATE_FREQUENCY_DEFAULT);
    }
    val = systemPreferences.getLong(SystemPreferences.SERVICE_RESCHEDULE_PERIOD, -1);
    if (val == -1) {
      systemPreferences.setValue(SystemPreferences.SERVICE_RESCHEDULE_PERIOD, Constants.SERVICE_RESCHEDULE_PERIOD_DEFAULT);
    }
    val = systemPreferences.getLong(SystemPreferences.BLR_UPDATE_INTERVAL, -1);
    if (val == -1) {
      systemPreferences.setValue(SystemPreferences.BLR_UPDATE_INTERVAL, Constants.BLR_UPDATE_INTERVAL_DEFAULT);
    }
  }

  /* (non-Javadoc)
   * @see android.app.Application#onCreate()
   */
  @Override
  public void onCreate() {
    // The order matters: logging comes before the exception handler that receives the logger, and
    // the preferences come before anything that reads them.
    applicationContext = this;
    logger = initLogging();
    UncaughtExceptionHandler.getInstance().init(this, logger);
    // Must run before initSystemPreferences, initWeatherUnits and the logger's level lookups,
    // which all read these stores.
    initPreferences(getApplicationContext());
    initSystemPreferences();
    PackageToolBox.init(getApplicationContext());
    NotificationViewIds.init(getApplicationContext());
    NotificationEventManager.init(getApplicationContext());
    initNotificationService();
    registerScreenOffReceiver();
    initWeatherUnits();
    // Reads the display metrics once per process; the static getters return 0 until this line has
    // run.
    screenDensity = getResources().getDisplayMetrics().density;
    densityDpi = getResources().getDisplayMetrics().densityDpi;
    ConsiaApplication.create(getApplicationContext(), true);
    GlanceDebug.handleGlanceApplicationStartup(this);
  }

  private static void initNotificationService() {
    // KITKAT is API level 19; only one of the two listener components is enabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      PackageToolBox.get().enableComponent(NotificationAndMediaService.class);
    } else {
      PackageToolBox.get().enableComponent(BasicNotificationEventService.class);
    }
  }

  /**
   * getLevel reads LOG_LEVEL on every call, so a changed preference takes effect without
   * rebuilding the logger. An empty value stores and returns Info, and a name that matches no
   * Level makes valueOf throw IllegalArgumentException.
   */
  private Logger initLogging() {
    LogCatLogger logger = new LogCatLogger(TAG, false) {
      @Override
      public Logger.Level getLevel() {
        SystemPreferences systemPreferences = SystemPreferences.get();
        // Covers logging before the preferences are initialised, since onCreate calls initLogging
        // ahead of initPreferences.
        if (systemPreferences == null) {
          Log.w(TAG, "System preferences not init yet");
          return Logger.Level.Info;
        } else {
          String logLevel = systemPreferences.getString(SystemPreferences.LOG_LEVEL, "");
          if (Strings.isNullOrEmpty(logLevel)) {
            systemPreferences.setValue(SystemPreferences.LOG_LEVEL, Logger.Level.Info.name());
            return Logger.Level.Info;
          } else {
            return Logger.Level.valueOf(logLevel);
          }
        }
      }
    };
    // Binds this instance through GlanceLoggerBinder's singleton, in addition to returning it for
    // onCreate to keep.
    GlanceLoggerBinder.getSingleton().bindLoggerInstance(logger);
    return logger;
  }

  private static void initPreferences(Context context) {
    SystemPreferences.init(context);
    UserPreferences.init(context);
    DataSharingPreferences.init(context);
    NotificationPreferences.init(context);
    NotificationUtilPreferences.init(context);
  }

  private void registerScreenOffReceiver() {
    IntentFilter intentFilter
      = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    intentFilter.setPriority(Integer.MAX_VALUE);
    registerReceiver(screenOffReceiver, intentFilter);
  }

}
