/*
 * Robolectric tests of SettingsActivity's header list and of its preference screens. setUp
 * initialises the preference singletons and PackageToolBox against the test application before any
 * activity is built. Helpers open the activity, click a header found by fragment class or id, then
 * click preferences, pick list entries or tick rows in dialog lists. Each helper idles the main
 * looper, so posted work has run before the assertions. Tests read results back through
 * UserPreferences and SystemPreferences, preference summaries, scheduled alarms, dialogs, started
 * intents and the saved preferences file.
 */
package com.solmero.snapdragon.glance.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.NotificationPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsActivityTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    SystemPreferences.init(app);
    UserPreferences.init(app);
    DataSharingPreferences.init(app);
    PackageToolBox.init(app);
    NotificationPreferences.init(app);
  }

  /** Opens the settings list and clicks the header with the given id or fragment. */
  private SettingsActivity clickHeader(SettingsActivity settings, long id, Class<?> fragment) {
    final ListView list = settings.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      final PreferenceActivity.Header header = (PreferenceActivity.Header) list.getAdapter().getItem(i);
      if (fragment == null ? header.id == id : fragment.getName().equals(header.fragment)) {
        list.performItemClick(null, i, header.id);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
      }
    }
    throw new AssertionError("no header " + id + " " + fragment);
  }

  private SettingsActivity openSettings() {
    return Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  /** Opens a settings screen by tapping its header. */
  private PreferenceFragment openScreen(Class<? extends PreferenceFragment> fragment) {
    // The id 0 is ignored here, because a fragment class is given.
    final SettingsActivity settings = clickHeader(openSettings(), 0, fragment);
    // Takes the first fragment in the activity's fragment manager as the screen the header opened.
    return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
  }

  private static void click(PreferenceFragment screen, String key) {
    // Clicks the preference as its screen would, then idles so any dialog or change it posts takes
    // effect.
    screen.findPreference(key).performClick(screen.getPreferenceScreen());
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Picks an entry in a list preference's dialog. */
  private static void choose(PreferenceFragment screen, String key, String value) {
    // Opening the preference shows its dialog. The entry is then clicked at the index of the given
    // value, which must be one of the preference's values.
    final ListPreference pref = (ListPreference) screen.findPreference(key);
    click(screen, key);
    final AlertDialog dialog = (AlertDialog) pref.getDialog();
    dialog.getListView().performItemClick(null, pref.findIndexOfValue(value), 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Installs a launchable app with the given label. */
  private void installApp(String pkg, String label) {
    final ApplicationInfo appInfo = new ApplicationInfo();
    appInfo.packageName = pkg;
    appInfo.nonLocalizedLabel = label;
    final PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = pkg;
    packageInfo.applicationInfo = appInfo;
    shadowOf(app.getPackageManager()).installPackage(packageInfo);
    final ComponentName main = new ComponentName(pkg, pkg + ".Main");
    // Unlike the launcher test, the activity is registered with a MAIN/LAUNCHER intent filter. The
    // label is what tickRow later finds by name.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
  }

  /** Clicks the checkbox in the row of a preference's dialog list that shows the given name. */
  private static void tickRow(AlertDialog dialog, String name) {
    // Each row is inflated through the adapter and matched on the text of its name view. Only the
    // first match is ticked, and a missing name throws.
    final ListView list = dialog.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      final View row = list.getAdapter().getView(i, null, list);
      if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
        row.findViewById(R.id.checkbox).performClick();
        return;
      }
    }
    throw new AssertionError("no row " + name);
  }

  @Test
  public void generalScreenSetsWeatherUnitsAndLaunchDelay() {
    final PreferenceFragment screen = openScreen(GeneralSettingsFragment.class);
    // The summary check below expects the second entry of pref_weather_units_names once Imperial
    // is chosen. The choice must also be recorded as a change the user made.
    choose(screen, "WEATHER_UNITS", "Imperial");
    choose(screen, "LAUNCH_GLANCE_WHEN", "30000");

    assertEquals(UserPreferences.WeatherUnit.Imperial, UserPreferences.get().getWeatherUnits());
    assertTrue(SystemPreferences.get().userChangedWeatherUnits());
    assertEquals(30000, UserPreferences.get().getLaunchGlanceWhen().intValue());
    assertEquals(app.getResources().getStringArray(R.array.pref_weather_units_names)[1],
        screen.findPreference("WEATHER_UNITS").getSummary());
  }

  @Test
  public void showWhenPowerPressedOnSetsTheAlarmsAndOffCancelsThem() {
    // Starts from an accepted EULA with the power-press setting off. The first click must turn it
    // on and schedule exactly two alarms; the second must cancel them all.
    SystemPreferences.get().setEulaAccepted(true);
    UserPreferences.get().setShowWhenPowerPressed(false);
    final PreferenceFragment screen = openScreen(GeneralSettingsFragment.class);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    click(screen, "SHOW_WHEN_POWER_PRESSED");
    assertTrue(UserPreferences.get().showWhenPowerPressed());
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

    click(screen, "SHOW_WHEN_POWER_PRESSED");
    assertFalse(UserPreferences.get().showWhenPowerPressed());
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
  }

  @Test
  public void unbannedAppLeavesTheBannedList() {
    installApp("com.example.news", "News");
    installApp("com.example.mail", "Mail");
    // Both apps start banned. Ticking News and confirming unbans it, leaving only Mail.
    UserPreferences.get().saveBannedApps(new HashSet<String>(Arrays.asList("com.example.news", "com.example.mail")));
    final PreferenceFragment screen = openScreen(AppsSettingsFragment.class);
    click(screen, "banned_apps");
    final AlertDialog dialog = (AlertDialog) ((BannedPredictionPreference) screen.findPreference("banned_apps")).getDialog();

    tickRow(dialog, "News");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(Collections.singleton("com.example.mail"), UserPreferences.get().loadBannedApps());
  }

  /** Opens the list of apps whose notifications show, with its apps loaded. */
  private static AlertDialog openAppList(PreferenceFragment screen) {
    click(screen, "NOTIFICATION_ACCESS_APPS");
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ((AppListPreference) screen.findPreference("NOTIFICATION_ACCESS_APPS")).getDialog();
  }

  @Test
  public void appsScreenBlocksAppsNotificationsAndSavesAnAppAllowedAgain() throws Exception {
    installApp("com.example.news", "News");
    installApp("com.example.mail", "Mail");
    // AsyncTasks run inline on the calling thread, so each dialog's app list is loaded before rows
    // are ticked.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    final PreferenceFragment screen = openScreen(AppsSettingsFragment.class);
    AlertDialog dialog = openAppList(screen);
    // First pass ticks both apps and confirms, blocking News and Mail.
    tickRow(dialog, "News");
    tickRow(dialog, "Mail");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    dialog = openAppList(screen);
    // Second pass ticks Mail again and confirms, so Mail is allowed once more and only News stays
    // blocked.
    tickRow(dialog, "Mail");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Unticking an app and then Cancel changes nothing.
    dialog = openAppList(screen);
    tickRow(dialog, "Mail");
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // After all three passes only News is unselected, and the summary uses the plural for one
    // blocked app.
    assertEquals(Collections.singleton("com.example.news"),
        UserPreferences.get().getUnselectedApps(Collections.<String>emptySet()));
    assertEquals(app.getResources().getQuantityString(R.plurals.pref_blocked_apps_summary_template, 1, 1),
        screen.findPreference("NOTIFICATION_ACCESS_APPS").getSummary());
    // The preferences file, which the app's next start reads, holds the same.
    final String file = new String(java.nio.file.Files.readAllBytes(new File(app.getDataDir(),
        "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()), "UTF-8");
    assertTrue(file.contains("com.example.news"));
    assertFalse(file.contains("com.example.mail"));
  }

  @Test
  public void wallpaperScreenSetsFixedBackground() {
    final PreferenceFragment screen = openScreen(WallpaperSettingsFragment.class);
    // Choosing System must store that background type and show the system wallpaper notice dialog.
    choose(screen, "BACKGROUND_FIXED", "System");

    assertEquals(UserPreferences.FixedBackgrounds.System.toString(), UserPreferences.get().getBackgroundType());
    // the system wallpaper choice shows its notice
    assertEquals(app.getString(R.string.prefs_sys_wallpaper_chosen),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void calendarScreenSetsEventsLookAhead() {
    final PreferenceFragment screen = openScreen(CalendarSettingsFragment.class);
    // The list value is the string "24"; it must come back as the integer 24.
    choose(screen, "EVENTS_LOOK_AHEAD", "24");

    assertEquals(24, UserPreferences.get().getEventLookAheadPeriod());
  }

  @Test
  public void advancedScreenImmersiveModeForcesSlideToUnlock() {
    // Both switches are written off with commit before the screen is built, so the screen starts
    // from known values.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("SLIDE_TO_UNLOCK", false).putBoolean("IMMERSIVE_MODE", false).commit();
    // immersive mode is offered only with on-screen navigation buttons
    ShadowViewConfiguration.setHasPermanentMenuKey(false);
    final PreferenceFragment screen = openScreen(AdvancedSettingsFragment.class);
    click(screen, "IMMERSIVE_MODE");

    // Turning immersive mode on must also turn slide-to-unlock on and disable its switch.
    final SwitchPreference slideToUnlock = (SwitchPreference) screen.findPreference("SLIDE_TO_UNLOCK");
    assertTrue(UserPreferences.get().isImmersiveModeEnabled());
    assertTrue(UserPreferences.get().isSlideToUnlockEnabled());
    assertFalse(slideToUnlock.isEnabled());
  }

  @Test
  public void feedbackHeaderSendsEmail() {
    // The feedback header is matched by id and opens a dialog. Confirming it must start a chooser
    // whose wrapped intent is an ACTION_SEND to the feedback address resource.
    final SettingsActivity settings = clickHeader(openSettings(), R.id.settings_menu_feedback, null);
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    final Intent chooser = shadowOf(settings).getNextStartedActivity();
    final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertEquals(app.getString(R.string.about_feedback_email_addr), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
  }

  @Test
  public void feedbackWithTechnicalDataAttachesIt() {
    // The glance directory points at the cache directory, and AsyncTasks run inline, so the
    // attachment is ready when the chooser starts.
    SystemPreferences.get().putGlanceDirectory(app.getCacheDir().getPath());
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    final SettingsActivity settings = clickHeader(openSettings(), R.id.settings_menu_feedback, null);
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    final Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
    final List<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(1, attachments.size());
    assertTrue(new File(attachments.get(0).getPath()).isFile());
  }

  @Test
  public void aboutHeaderSharesTheApp() {
    // The about header starts no dialog. It must start an ACTION_SEND straight away, with text
    // from share_message formatted with the stored share URL.
    final SettingsActivity settings = clickHeader(openSettings(), R.id.settings_menu_about, null);

    final Intent share = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(app.getString(R.string.share_message, SystemPreferences.get().getShareURL()),
        share.getStringExtra(Intent.EXTRA_TEXT));
  }
}
