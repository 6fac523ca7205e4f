/*
 * Wraps Android system services and settings so callers can read device state and switch
 * power-related features such as Wi-Fi, Bluetooth, sync, mobile data, screen brightness, screen
 * timeout and touch vibration. Most toggle methods share one convention: when toggle is false they
 * only read the current value, and when toggle is true they apply toggleValue, with null meaning
 * the low-power choice. The low-power values are the shared constants for timeout and brightness,
 * and isLowPowerMode recognises the brightness pair. Battery data comes from the sticky battery
 * broadcast, and the hotspot and mobile-data controls reach non-public framework methods through
 * reflection.
 */
package com.solmero.consia.app.common;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.google.common.collect.ImmutableSet;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

public class AndroidSystemUtils {

  /**
   * Snapshot of the battery broadcast extras; fields keep their Java defaults (0 or false) when
   * the intent is null.
   */
  public static class BatteryStatus {
    public int chargePlug;
    public boolean isCharging;
    public boolean usbCharge;
    public boolean acCharge;
    public int level;
    public int scale;

    public BatteryStatus(final Intent batteryStatusIntent) {
      if (batteryStatusIntent != null) {
        // The charge fields are set only when EXTRA_PLUGGED is present; any positive plug value
        // counts as charging, while USB and AC are matched exactly.
        if (batteryStatusIntent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
          this.chargePlug = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
          this.isCharging = (chargePlug > 0);
          this.usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
          this.acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
        }
        // A missing level or scale extra becomes -1 rather than 0.
        this.level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        this.scale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      }
    }

    /**
     * Integer percentage from level * 100 / scale, e.g. level 3 with scale 4 gives 75. A zero
     * scale, as after a null intent, returns 0 instead of dividing by zero; when both extras were
     * missing, -1 * 100 / -1 gives 100.
     */
    public int getChargeLevel() {
      if (scale == 0) {
        return 0;
      }
      return (level * 100 / scale);
    }
  }

  private static Intent buildLauncherIntent() {
    return new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_HOME);
  }

  /**
   * Screen-off timeout written for low-power mode, in the milliseconds that SCREEN_OFF_TIMEOUT
   * uses.
   */
  public static final int LPM_ACTIVE_SCREEN_TIMEOUT = 15000;

  /**
   * Brightness pair for low-power mode as {mode, level}, in the same order toggleBrightness reads
   * and writes it; isLowPowerMode tests for exactly this pair.
   */
  public static final int[] LPM_ACTIVE_BRIGHTNESS = new int[] {Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
      0};

  private final static Logger logger = LoggerFactory.getLogger();

  /**
   * Android moved the airplane-mode flag from System to Global settings in API 17, so the SDK
   * check picks the table; a missing setting defaults to 0, meaning off.
   */
  public static boolean isInAirplaneMode(final Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,
          0) != 0;
    }
    return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  }

  public static boolean isCharging(final Context context) {
    // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just returns its
    // last intent, or null if there is none.
    final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
        Intent.ACTION_BATTERY_CHANGED));
    if (batteryIntent != null) {
      // Is a power source plugged in?
      final int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      // Any non-zero plug value returns true, including the -1 default used when the extra is
      // missing.
      if (status != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Built once and shared by every getLauncherApp call.
   */
  private static final Intent launcherIntent = buildLauncherIntent();

  /**
   * Collects the package names of all activities that answer the HOME intent, disabled ones
   * included; the immutable set drops duplicates when one package has several matching activities.
   */
  public static Set<String> getLauncherApp(final Context context) {
    final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (final ResolveInfo info : context.getPackageManager().queryIntentActivities(launcherIntent,
        PackageManager.GET_DISABLED_COMPONENTS)) {
      builder.add(info.activityInfo.applicationInfo.packageName);
    }
    return builder.build();
  }

  /**
   * Reads the sticky battery broadcast without keeping a receiver registered; a null intent yields
   * a BatteryStatus with all-default fields.
   */
  public static BatteryStatus getBatteryStatus(final Context context) {
    final Intent batteryStatusIntent = context
        .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    return new BatteryStatus(batteryStatusIntent);
  }

  /**
   * Turns wifi on/off and returns the resulting wifi state
   */
  public static boolean toggleWifi(final Context context, final boolean toggle,
      Boolean toggleValue) {
    final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // Without a toggle the result is simply whether the current Wi-Fi state is ENABLED.
    boolean wasEnabled = wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    if (toggle) {
      // Only an explicit TRUE turns Wi-Fi on; both null and FALSE turn it off. The returned value
      // is the requested state, not one read back from the manager.
      if (Boolean.TRUE.equals(toggleValue)) {
        wifi.setWifiEnabled(true);
        wasEnabled = true;
      } else {
        wifi.setWifiEnabled(false);
        wasEnabled = false;
      }
    }
    return wasEnabled;
  }

  /**
   * Turns on/off syncs and returns previous state
   */
  public static boolean toggleSyncs(final Context context, final boolean toggle,
      Boolean toggleValue) {
    // The master sync flag is global, so context is not used.
    final boolean prevSyncs = ContentResolver.getMasterSyncAutomatically();
    if (toggle) {
      // A null toggleValue disables syncing, the low-power choice.
      if (toggleValue == null) {
        // disable syncing
        ContentResolver.setMasterSyncAutomatically(false);
      } else {
        ContentResolver.setMasterSyncAutomatically(toggleValue);
      }
    }
    return prevSyncs;
  }

  /**
   * Turns Bluetooth on/off and returns its state
   */
  public static boolean toggleBluetooth(final Context context, final boolean toggle,
      Boolean toggleValue) {
    // With no Bluetooth adapter on the device the method returns false and changes nothing.
    boolean bluetoothEnabled = false;
    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null) {
      bluetoothEnabled = bluetoothAdapter.isEnabled();
      if (toggle) {
        // With a null value the adapter is disabled but the returned value stays the state read
        // before the call; an explicit value is also the returned value.
        if (toggleValue == null) {
          bluetoothAdapter.disable();
        } else {
          if (toggleValue) {
            bluetoothAdapter.enable();
          } else {
            bluetoothAdapter.disable();
          }
          bluetoothEnabled = toggleValue;
        }
      }
    }
    return bluetoothEnabled;
  }

  /**
   * Sets the brightness mode and level and returns the values in effect
   */
  public static int[] toggleBrightness(final Context context, final boolean toggle,
      int[] toggleValue) {
    int[] prevValue = null;
    int brightness;
    // Reads the current {mode, brightness}; if either setting is missing, prevValue stays null and
    // only the error is logged.
    try {
      final int mode = Settings.System.getInt(context.getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS_MODE);
      brightness = Settings.System.getInt(context.getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS);
      prevValue = new int[2];
      prevValue[0] = mode;
      prevValue[1] = brightness;

    } catch (final SettingNotFoundException e) {
      logger.e("AndroidSystemUtils.toggleBrightness toggle:" + toggle + " prevValue:" + toggleValue, e);
    }
    if (toggle) {
      int newToggleValueMode, newToggleValueBrightness;
      // Null selects the low-power pair from LPM_ACTIVE_BRIGHTNESS; otherwise toggleValue must
      // hold at least two entries in {mode, brightness} order.
      if (toggleValue == null) {
        newToggleValueMode = LPM_ACTIVE_BRIGHTNESS[0];
        newToggleValueBrightness = LPM_ACTIVE_BRIGHTNESS[1];
        // set low brightness levels

      } else {
        newToggleValueMode = toggleValue[0];
        newToggleValueBrightness = toggleValue[1];
      }
      Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
          newToggleValueBrightness);
      Settings.System.putInt(context.getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS_MODE, newToggleValueMode);
      // After a write, the returned array holds the values just written instead of the values read
      // before.
      prevValue = new int[] {newToggleValueMode, newToggleValueBrightness};
      final KeyguardManager keyguardManager = (KeyguardManager) context
          .getSystemService(Context.KEYGUARD_SERVICE);
      // While the keyguard is shown, a one-shot receiver relaunches the transparent screen when
      // the screen turns on or the user unlocks; it unregisters itself after the first broadcast.
      if (keyguardManager.inKeyguardRestrictedInputMode()) {
        // the keyguard is visible
        // launch the transparent screen again once the screen turns on or the
        // user unlocks the device
        final BroadcastReceiver receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(final Context context, final Intent intent) {
            final Intent launchIntent = new Intent(
                "com.solmero.consia.intent.action.TRANSPARENT_SCREEN");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            context.unregisterReceiver(this);
          }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // The receiver is registered on the application context so it is not tied to the caller's
        // lifetime.
        final Context applicationContext = context.getApplicationContext();
        applicationContext.registerReceiver(receiver, intentFilter);
      }
      // The transparent screen is launched right away in every toggle case; FLAG_ACTIVITY_NEW_TASK
      // lets a non-activity context start it.
      final Intent launchIntent = new Intent("com.solmero.consia.intent.action.TRANSPARENT_SCREEN");
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(launchIntent);
    }
    return prevValue;
  }

  /**
   * Toggles wifi, turning off the wifi hotspot first, and returns the wifi state
   */
  public static int toggleWifi(final Context context, final boolean toggle) {
    final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // Stays -1 if any step throws, including the hotspot-state lookup, which runs even when toggle
    // is false.
    int state = -1;
    try {
      final int apState = getWifiApState(wifi);
      if (toggle) {
        // A hotspot that is enabled or enabling is switched off before Wi-Fi is flipped.
        if ((apState == WIFI_AP_STATE_ENABLING) || (apState == WIFI_AP_STATE_ENABLED)) {
          setWifiApEnabled(wifi, false);
        }
      }
      if (toggle) {
        // Flips Wi-Fi to the opposite of its current state; the returned int is whatever
        // getWifiState reports right after the request.
        wifi.setWifiEnabled(!wifi.isWifiEnabled());
      }
      state = wifi.getWifiState();
    } catch (final Exception e) {
      logger.e("AndroidSystemUtils.toggleWifi Error toggling wifi", e);
    }
    return state;
  }

  /**
   * Compared with the integer that the reflective getWifiApState call returns.
   */
  private static final int WIFI_AP_STATE_ENABLED = 13;

  private static final int WIFI_AP_STATE_ENABLING = 12;

  /**
   * Looks up the public but hidden WifiManager method by name; a missing method or a failed call
   * surfaces as the thrown exception.
   */
  private static int getWifiApState(final WifiManager wifi) throws Exception {
    final Method method = wifi.getClass().getMethod("getWifiApState");
    return (Integer) method.invoke(wifi);
  }

  /**
   * Passes a null WifiConfiguration so only the enabled flag is sent.
   */
  private static void setWifiApEnabled(final WifiManager wifi, final Boolean toggle) throws Exception {
    final Method method = wifi.getClass().getDeclaredMethod("setWifiApEnabled",
        WifiConfiguration.class, boolean.class);
    method.invoke(wifi, null, toggle);
  }

  public static boolean isLowPowerMode(int brightnessMode, int screenBrightness) {
    // low power mode means that the brightness mode is manual and the
    // brightness is 0
    return brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL && screenBrightness == 0;
  }

  /**
   * Toggles cellular radio on/off
   * 
   * @param context
   * @param toggle true to switch mobile data to the opposite state, false to
   *          only read it
   */
  public static State toggleRadio(final Context context, final boolean toggle) {

    // Stays UNKNOWN if any reflective step throws; a successful call returns only CONNECTED or
    // DISCONNECTED.
    State ret = State.UNKNOWN;

    try {
      final ConnectivityManager connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      // The manager's private mService field holds the binder-side object on which the mobile-data
      // getter and setter are looked up.
      final Field iConnectivityManagerField = Class.forName(connectivityManager.getClass().getName())
          .getDeclaredField("mService");
      iConnectivityManagerField.setAccessible(true);
      final Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
      final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager
          .getClass().getName());

      final Method getMobileDataEnabledMethod = iConnectivityManagerClass
          .getDeclaredMethod("getMobileDataEnabled");
      getMobileDataEnabledMethod.setAccessible(true);

      final Object getMobileDataEnabledReflex = getMobileDataEnabledMethod
          .invoke(iConnectivityManager);

      // A result that is not a Boolean is reported as DISCONNECTED.
      if (!(getMobileDataEnabledReflex instanceof Boolean)) {
        ret = State.DISCONNECTED;
      } else {
        boolean mobileDataEnabled = (Boolean) getMobileDataEnabledReflex;

        if (toggle) {
          final Method setMobileDataEnabledMethod = iConnectivityManagerClass
              .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
          setMobileDataEnabledMethod.setAccessible(true);

          // Inverts the current mobile-data setting, so two toggling calls restore the original
          // state.
          if (mobileDataEnabled) {
            setMobileDataEnabledMethod.invoke(iConnectivityManager, false);
            mobileDataEnabled = false;
          } else {
            setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
            mobileDataEnabled = true;
          }
        }

        // Maps the enabled flag to a NetworkInfo state; this reports the data setting, not whether
        // a connection exists.
        ret = (mobileDataEnabled) ? State.CONNECTED : State.DISCONNECTED;
      }
    } catch (final Exception e) {
      logger.e("AndroidSystemUtils.toggleRadio Error toggling radio, toggle:" + toggle, e);
    }
    return ret;
  }

  /**
   * Turns off/on cellular radio
   * 
   * @param context
   * @param toggle true to change mobile data to toggleValue (off when null),
   *          false to only read it
   */
  public static boolean toggleRadio(final Context context, final boolean toggle,
      Boolean toggleValue) {
    // Returns false both when mobile data is off and when reflection fails or gives a non-Boolean.
    boolean ret = false;
    try {
      final ConnectivityManager connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      final Field iConnectivityManagerField = Class.forName(connectivityManager.getClass().getName())
          .getDeclaredField("mService");
      iConnectivityManagerField.setAccessible(true);
      final Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
      final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager
          .getClass().getName());

      final Method getMobileDataEnabledMethod = iConnectivityManagerClass
          .getDeclaredMethod("getMobileDataEnabled");
      getMobileDataEnabledMethod.setAccessible(true);

      final Object getMobileDataEnabledReflex = getMobileDataEnabledMethod
          .invoke(iConnectivityManager);

      if (getMobileDataEnabledReflex instanceof Boolean) {
        ret = (Boolean) getMobileDataEnabledReflex;

        if (toggle) {
          final Method setMobileDataEnabledMethod = iConnectivityManagerClass
              .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
          setMobileDataEnabledMethod.setAccessible(true);
          // Null switches mobile data off, matching the low-power convention of the other toggles.
          if (toggleValue == null) {
            setMobileDataEnabledMethod.invoke(iConnectivityManager, false);
            ret = false;
          } else {
            if (toggleValue) {
              setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
              ret = true;

            } else {
              setMobileDataEnabledMethod.invoke(iConnectivityManager, false);
              ret = false;

            }
          }

        }

      }
    } catch (final Exception e) {
      logger.e("Error toggling radio", e);
    }
    return ret;
  }

  /**
   * Sets the screen timeout and returns the timeout in effect
   */
  public static int toggleScreenTimeout(final Context context, final boolean toggle,
      Integer toggleValue) {
    // Overwritten by the read below; a missing setting yields -1 rather than this default.
    int prevTimeout = LPM_ACTIVE_SCREEN_TIMEOUT;
    try {
      prevTimeout = Settings.System.getInt(context.getContentResolver(),
          Settings.System.SCREEN_OFF_TIMEOUT);
    } catch (final SettingNotFoundException e) {
      logger.e("AndroidSystemUtils.toggleScreenTimeout toggle:" + toggle + " prevValue:" + toggleValue, e);
      prevTimeout = -1;
    }
    int toggleTimeout = prevTimeout;
    // When toggle is true the returned value is the timeout just written; otherwise it is the
    // value read, or -1.
    if (toggle) {
      if (toggleValue == null) {
        // set low screen timeout
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
            LPM_ACTIVE_SCREEN_TIMEOUT);
        toggleTimeout = LPM_ACTIVE_SCREEN_TIMEOUT;

      } else {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
            toggleValue);
        toggleTimeout = toggleValue;
      }
    }

    return toggleTimeout;
  }

  public static int toggleVibrateOnTouch(final Context context, final boolean toggle,
      Integer toggleValue) throws SettingNotFoundException {
    // Throws SettingNotFoundException to the caller before any write if the haptic setting is
    // missing.
    final int prev = Settings.System.getInt(context.getContentResolver(),
        Settings.System.HAPTIC_FEEDBACK_ENABLED);
    int toggleVibrate = 0;
    if (toggle) {
      // Null writes 0, which disables haptic feedback; the returned value is the one written, or
      // the read value when toggle is false.
      if (toggleValue == null) {
        // disable haptic feedback
        Settings.System.putInt(context.getContentResolver(),
            Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        toggleVibrate = 0;

      } else {
        Settings.System.putInt(context.getContentResolver(),
            Settings.System.HAPTIC_FEEDBACK_ENABLED, toggleValue);
        toggleVibrate = toggleValue;
      }
    } else {
      toggleVibrate = prev;
    }
    return toggleVibrate;
  }

  /**
   * Returns String max CPU frequency
   */
  public static String getMaxCpuFrequency() {
    String result = "unknown";

    BufferedReader bufferedReader = null;

    try {
      bufferedReader = new BufferedReader(new FileReader(
          "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));

      String line;
      // Keeps the last non-empty line; integer division by 1000 turns e.g. "1512000" into "1512".
      // A failed read or parse before any value leaves "unknown".
      while ((line = bufferedReader.readLine()) != null) {
        if (line.length() > 0) {
          result = "" + Integer.parseInt(line) / 1000;
        }
      }
    } catch (final Exception e) {
      logger.e("AndroidSystemUtils.getMaxCpuFrequency: error reading cpuinfo_max_freq file", e);
    } finally {
      // The reader is closed in finally so the file is released after a parse or read error too.
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (final IOException e) {
          logger.e("AndroidSystemUtils.getMaxCpuFrequency: error closing buffered file reader", e);
        }
      }
    }

    return result;
  }

  /**
   * Determines if the device is connected to a wifi network, or to wifi or
   * mobile when wifiOnly is false
   */
  public static boolean isConnected(final Context context, final boolean wifiOnly) {
    final ConnectivityManager connMgr = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    // Only the active network is checked; a null result, such as when no network is active, means
    // not connected.
    final NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
    boolean connected = false;

    if (activeNetworkInfo != null) {
      if (wifiOnly) {
        logger.d("AndroidSystemUtils.isConnected: checking for wifi connection");
        connected = (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            && activeNetworkInfo.isConnected();
      } else {
        logger.d("AndroidSystemUtils.isConnected: checking for wifi or mobile connection");
        // Any active network that is neither Wi-Fi nor mobile counts as not connected even when it
        // is up.
        connected = ((activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (activeNetworkInfo
            .getType() == ConnectivityManager.TYPE_MOBILE))
            && activeNetworkInfo.isConnected();
      }

    }

    return connected;
  }

}
