/*
 * Wraps the app's default SharedPreferences as a process-wide singleton that callers reach through
 * get() once init(Context) has stored it. Each getter reads one key and, when the key is absent,
 * falls back to a default taken from a bool or string resource through the inherited context. Some
 * values are stored as strings and parsed on read. Three string sets are turned into JSON with
 * Gson and decoded again with a TypeToken. Setters write through the inherited setValue, and every
 * read and write goes through the static instance rather than through this.
 */
package com.solmero.snapdragon.glance.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.util.Util;

import java.lang.reflect.Type;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * User preferences used in Glance.
 *
 */
public class UserPreferences extends BasePreference {
  /**
   * Persisted by enum name through toString; getWeatherUnits turns any stored name other than
   * Metric into Imperial.
   */
  public enum WeatherUnit {
    Metric, Imperial;
  }

  public enum FixedBackgrounds {
    Snapdragon, System
  }

  private static final String ALLOW_RAW_NUMBERS = "ALLOW_RAW_NUMBERS";

  public static final String BACKGROUND_BRIGHTNESS = "BACKGROUND_BRIGHTNESS";

  public static final String BACKGROUND_FIXED = "BACKGROUND_FIXED";

  private static final String BANNED_APPS = "BANNED_APPS";

  private static final String BANNED_CONTACTS = "BANNED_CONTACTS";

  private static final String BYPASS_KEYGUARD = "BYPASS_KEYGUARD";

  private static final String CLOCK_PACKAGE = "CLOCK_PACKAGE";

  public static final String ENABLE_NOTIFICATION_ACCESS = "ENABLE_NOTIFICATION_ACCESS";

  private static final String DIAL_IMMEDIATELY = "DIAL_IMMEDIATELY";

  private static final String ENABLE_SENSOR_DPC = "ENABLE_SENSOR_DPC";

  private static final String ENABLE_VOLUME_ROCKER = "ENABLE_VOLUME_ROCKER";

  public static final String EVENTS_LOOK_AHEAD = "EVENTS_LOOK_AHEAD";

  private static final String EVENTS_SHOW = "EVENTS_SHOW";

  /**
   * Holds a JSON string of account names, not a native string set.
   */
  private static final String GMAIL_ACCOUNTS_UNCOUNT = "GMAIL_ACCOUNTS_UNCOUNT";

  public static final String GMAIL_INBOX = "GMAIL_INBOX";

  public static final String IMMERSIVE_MODE = "IMMERSIVE_MODE";

  public static final String LAUNCH_GLANCE_WHEN = "LAUNCH_GLANCE_WHEN";

  /**
   * Stored as a native SharedPreferences string set, unlike the Gson-encoded sets below.
   */
  private static final String NOTIFICATION_ACCESS_APPS = "NOTIFICATION_ACCESS_APPS";

  public static final String PREDICT_SHOW_CONTACTS = "PREDICT_SHOW_CONTACTS";

  /**
   * Names this group in the content provider's URIs; its file lookup maps this name to the
   * package's default preferences file rather than to a file called USER.xml.
   */
  public static final String PREF_NAME = "USER";

  private static final String SHARE_DATA_ENABLED = "SHARE_DATA_ENABLED";

  private static final String SHOW_APP_LABEL = "SHOW_APP_LABEL";

  private static final String SHOW_BAN_PREDICT_APP_CONFIRM = "SHOW_BAN_PREDICT_APP_CONFIRM";

  private static final String SHOW_BAN_PREDICT_CONTACT_CONFIRM = "SHOW_BAN_PREDICT_CONTACT_CONFIRM";

  private static final String SHOW_CAMERA_ICON = "SHOW_CAMERA_ICON";

  private static final String SHOW_CONTENT_OF_MSG_NOTIFICATIONS = "SHOW_CONTENT_OF_MSG_NOTIFICATIONS";

  public static final String SHOW_WHEN_POWER_PRESSED = "SHOW_WHEN_POWER_PRESSED";

  public static final String SLIDE_TO_UNLOCK = "SLIDE_TO_UNLOCK";

  public static final String WEATHER_UNITS = "WEATHER_UNITS";

  /**
   * Each TypeToken captures the generic Set<String> so Gson can rebuild a typed set; the three are
   * equal but kept one per key.
   */
  private static final Type BANNED_APPS_TYPE = new TypeToken<Set<String>>() {
  }.getType();

  private static final Type BANNED_CONTACTS_TYPE = new TypeToken<Set<String>>() {
  }.getType();

  /**
   * Set only by init, and each init call replaces it with a new instance.
   */
  private static UserPreferences me;
  private static final Type GMAIL_ACCOUNT_TYPE = new TypeToken<Set<String>>() {
  }.getType();

  /**
   * Throws IllegalStateException until init has run at least once in the process.
   */
  public static UserPreferences get() {
    if (me == null) {
      throw new IllegalStateException("UserPreferences: call init() first");
    }
    return me;
  }

  /**
   * May be called again at any time; the content provider calls it before every user-preference
   * read or write.
   */
  public static void init(final Context context) {
    me = new UserPreferences(context);
  }

  protected UserPreferences(Context context) {
    super(context);
  }

  /**
   * Default shared preferences for a context live in <package>_preferences.xml, which the
   * provider's file lookup depends on.
   */
  @Override
  protected SharedPreferences getSharedPreferences(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public void setShowBanPredictAppConfirm(boolean value) {
    me.setValue(SHOW_BAN_PREDICT_APP_CONFIRM, value);
  }

  public boolean showBanPredictAppConfirm() {
    return me.getBoolean(SHOW_BAN_PREDICT_APP_CONFIRM,
            context.getResources().getBoolean(R.bool.show_ban_predict_app_confirm_default_value));
  }

  public void setShowBanPredictContactConfirm(boolean value) {
    me.setValue(SHOW_BAN_PREDICT_CONTACT_CONFIRM, value);
  }

  public boolean showBanPredictContactConfirm() {
    return me
            .getBoolean(SHOW_BAN_PREDICT_CONTACT_CONFIRM,
                    context.getResources().getBoolean(R.bool.show_ban_predict_contact_confirm_default_value));

  }

  /**
   * Returns null until a clock package has been stored.
   */
  public String getClockPackage() {
    return me.getString(CLOCK_PACKAGE, null);
  }

  public void setClockPackage(String packageName) {
    me.setValue(CLOCK_PACKAGE, packageName);
  }

  public boolean showWhenPowerPressed() {
    return me
            .getBoolean(SHOW_WHEN_POWER_PRESSED,
                    context.getResources().getBoolean(R.bool.pref_show_when_power_pressed_default_value));

  }

  public void setShowWhenPowerPressed(boolean value) {
    me.setValue(SHOW_WHEN_POWER_PRESSED, value);
  }

  /**
   * The value is kept as a string, as list preferences store it, and parsed here: "1" gives 1,
   * while a non-numeric stored string makes parseInt throw NumberFormatException.
   */
  @SuppressWarnings("deprecation")
  public Integer getLaunchGlanceWhen() {
    String defaultValue = context.getResources().getString(R.string.pref_launch_glance_when_default_value);
    return Integer.parseInt(me.getString(LAUNCH_GLANCE_WHEN, defaultValue));
  }

  public boolean dialImmediately() {
    return me
            .getBoolean(DIAL_IMMEDIATELY,
                    context.getResources().getBoolean(R.bool.pref_dial_immediately_default_value));

  }

  /**
   * The caller supplies the fallback, which is returned unchanged when the key has never been
   * written.
   */
  public Set<String> getUnselectedApps(Set<String> defaultValue) {
    return me.getStringSet(NOTIFICATION_ACCESS_APPS, defaultValue);
  }

  /**
   * Returns null when no unit was ever stored; a stored "Metric" gives Metric, and "Imperial" or
   * any other text gives Imperial.
   */
  public WeatherUnit getWeatherUnits() {
    String value = me.getString(WEATHER_UNITS, null);
    WeatherUnit unit = null;

    if (value != null) {
      if (!WeatherUnit.Metric.toString().equals(value)) {
        unit = WeatherUnit.Imperial;
      } else {
        unit = WeatherUnit.Metric;
      }
    }

    return unit;
  }

  /**
   * Stores the enum name; a null unit throws NullPointerException at toString.
   */
  public void setWeatherUnits(WeatherUnit unit) {
    me.setValue(WEATHER_UNITS, unit.toString());
  }

  /**
   * Returns the raw stored string with no conversion to FixedBackgrounds.
   */
  public String getBackgroundType() {
    return me
            .getString(BACKGROUND_FIXED,
                    context.getString(R.string.pref_appearance_fixed_background_default_value));
  }

  public boolean showEvents() {
    return me.getBoolean(EVENTS_SHOW,
            context.getResources().getBoolean(R.bool.pref_show_events_default_value));
  }

  /**
   * Stored as a string and converted on read, so "7" yields 7; a non-numeric value throws
   * NumberFormatException.
   */
  public int getEventLookAheadPeriod() {
    final String eventsLookAhead = me
            .getString(EVENTS_LOOK_AHEAD,
                    context.getString(R.string.pref_events_look_ahead_default_value));
    return Integer.valueOf(eventsLookAhead);
  }

  /**
   * The default comes from a string resource and is parsed, but the stored value is read as an
   * int, so writers must store an Integer under this key.
   */
  public int getBackgroundBrightness() {
    int defaultValue = Integer.parseInt(context
            .getString(R.string.pref_appearance_background_brightness_default_value));
    return me.getInt(BACKGROUND_BRIGHTNESS, defaultValue);
  }

  public boolean showPredictedContacts() {
    return me
            .getBoolean(PREDICT_SHOW_CONTACTS,
                    context.getResources().getBoolean(R.bool.pref_cat_predictions_show_contacts_default_value));
  }

  public boolean predictNumbersNotInPhoneBook() {
    return me
            .getBoolean(ALLOW_RAW_NUMBERS,
                    context.getResources().getBoolean(
                            R.bool.pref_cat_predictions_allow_raw_numbers_default_value));
  }

  public boolean showAppLabels() {
    return me.getBoolean(SHOW_APP_LABEL,
            context.getResources().getBoolean(R.bool.pref_show_app_label_default_value));
  }

  public boolean isShareDataEnabled() {
    return me
            .getBoolean(SHARE_DATA_ENABLED,
                    context.getResources().getBoolean(R.bool.pref_share_data_enabled_default_value));
  }

  public void setShareDataEnabled(boolean value) {
    me.setValue(SHARE_DATA_ENABLED, value);
  }

  public boolean isBypassKeyguardEnabled() {
    return me
            .getBoolean(BYPASS_KEYGUARD,
                    context.getResources().getBoolean(R.bool.pref_bypass_keyguard_default_value));
  }

  public boolean isVolumeRockerEnabled() {
    return me
            .getBoolean(ENABLE_VOLUME_ROCKER,
                    context.getResources().getBoolean(R.bool.pref_enable_volume_rocker_default_value));

  }

  public boolean isCameraIconShown() {
    return me.getBoolean(SHOW_CAMERA_ICON,
            context.getResources().getBoolean(R.bool.pref_show_camera_icon_default_value));
  }

  public boolean isSlideToUnlockEnabled() {
    return me
            .getBoolean(SLIDE_TO_UNLOCK,
                    context.getResources().getBoolean(R.bool.pref_enable_slide_to_unlock_default_value));
  }

  public boolean isSensorDpcEnabled() {
    return me
            .getBoolean(ENABLE_SENSOR_DPC,
                    context.getResources().getBoolean(R.bool.pref_screen_debug_enable_dpc_default));
  }

  /**
   * True when the stored inbox matches the default value ignoring case; an absent key reads as the
   * default, so it counts as primary-only.
   */
  public boolean isGmailPrimaryInboxOnly() {
    final String primaryInboxString = context.getResources().getString(R.string.pref_gmail_inbox_default_value);
    final String selected = me.getString(GMAIL_INBOX, primaryInboxString);
    return primaryInboxString.equalsIgnoreCase(selected);
  }

  /**
   * A set {"work","home"} is saved as the JSON array ["work","home"], in the set's iteration
   * order.
   */
  public void setUncountGmailAccounts(Set<String> accounts) {
    me.setValue(GMAIL_ACCOUNTS_UNCOUNT, new Gson().toJson(accounts));
  }

  /**
   * An absent key gives a new empty HashSet, so callers never receive null and may add to the
   * result.
   */
  @Nonnull
  public Set<String> getUncountGmailAccounts() {
    final String json = me.getString(GMAIL_ACCOUNTS_UNCOUNT, null);
    return (json != null) ? new Gson().<Set<String>>fromJson(json, GMAIL_ACCOUNT_TYPE) : Sets
            .<String>newHashSet();
  }

  /**
   * Same JSON decoding as the Gmail accounts set, with an empty mutable set when nothing is saved.
   */
  @Nonnull
  public Set<String> loadBannedContacts() {
    final String json = me.getString(BANNED_CONTACTS, null);
    return (json != null) ? new Gson().<Set<String>>fromJson(json, BANNED_CONTACTS_TYPE) : Sets
            .<String>newHashSet();
  }

  /**
   * Replaces the whole saved set; callers load, change and save the full set.
   */
  public void saveBannedContacts(final Set<String> bannedContacts) {
    me.setValue(BANNED_CONTACTS, new Gson().toJson(bannedContacts));
  }

  /**
   * Same JSON decoding as the banned contacts, with an empty mutable set when nothing is saved.
   */
  @Nonnull
  public Set<String> loadBannedApps() {
    final String json = me.getString(BANNED_APPS, null);
    return (json != null) ? new Gson().<Set<String>>fromJson(json, BANNED_APPS_TYPE) : Sets
            .<String>newHashSet();
  }

  /**
   * Replaces the whole saved set of banned apps with the given one.
   */
  public void saveBannedApps(final Set<String> bannedApps) {
    me.setValue(BANNED_APPS, new Gson().toJson(bannedApps));
  }

  public boolean showContentOfMsgNotifications() {
    return me
            .getBoolean(SHOW_CONTENT_OF_MSG_NOTIFICATIONS,
                    context.getResources().getBoolean(R.bool.pref_show_msg_notification_content_default_value));
  }

  /**
   * The annotation marks this method as using a KitKat-level API.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public boolean isImmersiveModeEnabled() {
    final boolean enabled = me.getBoolean(IMMERSIVE_MODE,
            context.getResources().getBoolean(R.bool.pref_immersive_mode_default_value));
    // True only on API 19 or later, on devices where Util.hasSoftNavButtons returns true, and with
    // the preference on; the version check comes first, so Util is never consulted on older
    // releases.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && Util.hasSoftNavButtons(context) && enabled;
  }

}
