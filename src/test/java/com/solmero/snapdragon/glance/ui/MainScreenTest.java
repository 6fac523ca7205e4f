/*
 * Runs the main Glance activity under Robolectric against faked system state. The @Before method
 * stores EULA acceptance, the power-button opt-in and metric weather units. It also grants
 * notification-listener access and sends a sticky battery broadcast of 57 out of 100. Each test
 * adjusts that state, builds the activity with start() and reads views from its decor view. Work
 * that finishes in the background is awaited by sleeping 50 ms and draining the main looper, up to
 * 200 times (about 10 s); this happens in waitUntil, post and the calendar test. The nested
 * Calendar provider answers the calendar queries with fixed rows.
 */
package com.solmero.snapdragon.glance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.StandInServer;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherService;
import com.solmero.snapdragon.glance.notifications.NotificationsDataSharing;
import com.solmero.snapdragon.glance.notifications.listener.NotificationAndMediaService;
import com.solmero.snapdragon.glance.preferences.NotificationPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.receivers.BatteryGuruReceiver;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.QueryOnlyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Glance screen, started after the EULA was accepted and the power-button opt-in, with
 * notification access granted.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The package that posts notifications in two tests; combined with the installed version, it
     * also forms the statistics keys read in the parse-failure test.
     */
    private static final String MAIL = "com.example.mail";

    private Application app;

    /**
     * Runs before every test, so each test starts from a granted, opted-in state unless it
     * overrides a value.
     */
    @Before
    public void eulaAcceptedAndAccessGranted() {
        app = RuntimeEnvironment.getApplication();
        SystemPreferences.get().setEulaAccepted(true);
        UserPreferences.get().setShowWhenPowerPressed(true);
        // Metric units make the stored weather show its temp_c value.
        UserPreferences.get().setWeatherUnits(UserPreferences.WeatherUnit.Metric);
        // Access counts as granted when this secure setting names the flattened listener
        // component; one test clears it to remove access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationAndMediaService.class).flattenToString());
        // A sticky broadcast is still delivered to receivers that register after it is sent, so
        // the activity sees 57/100 when it starts and shows "Battery 57%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * setup() takes the activity through create, start and resume; the idle then runs whatever
     * those callbacks posted.
     */
    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until background tasks have shown what is waited for. */
    private static void waitUntil(View view, int id, int visibility) throws InterruptedException {
        // Returns quietly after the last try, so a timeout shows up as a failed assertion in the
        // caller rather than as an exception.
        for (int i = 0; i < 200 && view.findViewById(id).getVisibility() != visibility; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsBatteryClockAlarmAndStoredWeather() {
        long now = System.currentTimeMillis();
        // Remaining battery time in milliseconds: 9,900,000 ms is 165 minutes. It is stamped with
        // the current time just below.
        SystemPreferences.get().putBlrFromSbg(9900000L);
        SystemPreferences.get().putBlrFromSbgLastUpdateTime(now);
        // The stored alarm text has a space, and the screen is expected to show it split over two
        // lines.
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED,
                "Mon 7:00");
        // Weather JSON as the app stores it. The observation epoch is in seconds, so now is
        // divided by 1000, and the "clear" icon is expected to map to R.drawable.clear.
        SystemPreferences.get().putCurrentWeatherConditions("{\"current_observation\":{"
                + "\"temp_c\":21.2,\"temp_f\":70.2,\"icon\":\"clear\","
                + "\"icon_url\":\"http://icons.example.com/i/c/k/clear.gif\","
                + "\"observation_epoch\":\"" + now / 1000 + "\"}}");

        View main = start().getWindow().getDecorView();

        assertEquals("Battery 57%", text(main, R.id.battery_level));
        assertEquals("2h 40m left", text(main, R.id.battery_time_remaining));
        assertEquals("Mon\n7:00", text(main, R.id.next_alarm));
        assertEquals(View.VISIBLE, main.findViewById(R.id.next_alarm_container).getVisibility());
        assertTrue(text(main, R.id.txt_clock_date).length() > 0);
        assertEquals("22\u00b0", text(main, R.id.temperature));
        ImageView icon = (ImageView) main.findViewById(R.id.icon);
        // getCreatedFromResId gives the resource the drawable was inflated from, which identifies
        // the icon that was chosen.
        assertEquals(R.drawable.clear, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void batteryTimeFromTheBatteryAppShowsInTheStatusPanel() {
        View main = start().getWindow().getDecorView();

        // An explicit intent delivered to BatteryGuruReceiver; BLR_TIME is 19,500,000 ms, which is
        // 325 minutes.
        app.sendBroadcast(new Intent(app, BatteryGuruReceiver.class).putExtra("BLR_TIME", 19500000L));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("5h 20m left", text(main, R.id.battery_time_remaining));
    }

    /**
     * Registers a package with version "1.0" in the shadow PackageManager, so lookups of the
     * posting package succeed and give that version.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Posts a plain notification from pkg and waits for the list's first row. */
    private ListView post(View main, String pkg, boolean bigView) throws InterruptedException {
        NotificationAndMediaService service =
                Robolectric.buildService(NotificationAndMediaService.class).create().get();
        Notification notification = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.msg).setContentTitle("Lunch")
                .setContentText("At one, downstairs").build();
        // Clearing bigContentView leaves a notification that has only its small content view.
        if (!bigView) {
            notification.bigContentView = null;
        }
        // Notification id 7 with a null tag, posted for user 0 with the current time.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 7, null, 0, 0, 0,
                notification, UserHandle.getUserHandleForUid(0), System.currentTimeMillis()));
        ListView list = (ListView) main.findViewById(R.id.notification_list_view);
        // Waits until the list has at least one child; after about 10 s it returns the list even
        // if it is still empty.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void postedNotificationIsListedAndGoesOnSwipe() throws Exception {
        install(MAIL);
        View main = start().getWindow().getDecorView();
        ListView list = post(main, MAIL, true);
        View row = list.getChildAt(0);
        assertEquals("Lunch", text(row, R.id.notification_title));
        assertEquals("At one, downstairs", text(row, R.id.notification_content));

        // A swipe across more than half the list's width dismisses the row.
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // The touch starts 10 px inside the list's left edge, at the row's vertical middle, in
        // screen coordinates.
        float x = at[0] + 10;
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        // The move covers 80% of the list's width.
        float to = x + list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // Advances the main looper's clock by two seconds so that delayed work scheduled by the
        // swipe runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The adapter count is checked rather than the child count, so the row must be gone from
        // the data and not just from the screen.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void emailWithOnlyTheSmallViewIsListed() throws Exception {
        // The "com.android.email" package is posted with bigView false, so only the small content
        // view is present.
        install("com.android.email");
        View row = post(start().getWindow().getDecorView(), "com.android.email", false).getChildAt(0);

        assertEquals("Lunch", text(row, R.id.notification_title));
        assertEquals("At one, downstairs", text(row, R.id.notification_content));
    }

    /** A notification id that once failed to parse keeps its failure when it parses later. */
    @Test
    public void anEarlierParseFailureStaysRecorded() throws Exception {
        install(MAIL);
        // The same package and id 7 are reported twice, first with false and then with true.
        NotificationsDataSharing.instance().addNotification(MAIL, false, 7);
        NotificationsDataSharing.instance().addNotification(MAIL, true, 7);
        CountDownLatch done = new CountDownLatch(1);
        // Tasks on SERIAL_EXECUTOR run one at a time in submission order, so when this latch
        // counts down, any work that the two calls queued there has already run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        NotificationPreferences stats = NotificationPreferences.get();
        // The key is "NOTIFIED_" plus the package, the installed version "1.0" and "_COUNT". The
        // two reports for the same id count once.
        assertEquals(1, stats.getLong("NOTIFIED_" + MAIL + "_1.0_COUNT", 0L));
        // The default is true, so reading false proves that a stored false value was kept.
        assertFalse(stats.getBoolean("NOTIFIED_" + MAIL + "_1.0_SUCCESS", true));
    }

    @Test
    public void onAWifiOnlyDeviceTheMobileSignalShowsEmpty() {
        // A null NetworkInfo for TYPE_MOBILE makes the device look as if it has no mobile network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        View main = start().getWindow().getDecorView();

        ImageView mobile = (ImageView) main.findViewById(R.id.mobile_network_signal_level);
        assertEquals(R.drawable.network_empty, shadowOf(mobile.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withShowOnPowerOffTheResumedScreenLeavesTheLockScreen() {
        // The controller is kept so that pause and resume act on the same activity instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        // The option is turned off after the first resume, so the window flag read below reflects
        // what the second resume applied.
        UserPreferences.get().setShowWhenPowerPressed(false);
        controller.pause().resume();

        flags = controller.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void withoutNotificationAccessThePromptShowsAndNoClearButton() {
        // An empty listener list means notification access is not granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        View main = start().getWindow().getDecorView();

        assertEquals(app.getString(R.string.notifications_and_music_enable_access),
                text(main, R.id.no_notifications_text));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.clear_notifications).getVisibility());
    }

    @Test
    public void mediaInfoReachesTheControlsAndATapSendsTheCommand() {
        // Music is marked active before the screen starts.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        View main = start().getWindow().getDecorView();
        NotificationAndMediaService service =
                Robolectric.buildService(NotificationAndMediaService.class).create().get();
        // The RemoteController is used only to obtain a MetadataEditor; the metadata and playback
        // state are then passed straight into the service's callbacks.
        RemoteController.MetadataEditor metadata = new RemoteController(app, service).editMetadata();
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quartet");
        metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, "Second Movement");
        service.onClientMetadataUpdate(metadata);
        service.onClientPlaybackStateUpdate(RemoteControlClient.PLAYSTATE_PLAYING);
        // Advances the looper by one second so that updates posted from the service reach the
        // views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, main.findViewById(R.id.media_controls_container).getVisibility());
        assertEquals("Second Movement", text(main, R.id.media_title));
        assertEquals("The Quartet", text(main, R.id.media_artist));
        // While playing, the pause button is shown and the play button is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.media_pause).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.media_play).getVisibility());

        main.findViewById(R.id.media_play_pause).performClick();
        Intent command = null;
        // Keeps the last broadcast that has the media command action. If there is none, command
        // stays null and the assertion below throws.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (NotificationAndMediaService.MEDIA_COMMAND_ACTION.equals(sent.getAction())) {
                command = sent;
            }
        }
        assertEquals("PLAY_PAUSE", command.getStringExtra(NotificationAndMediaService.MEDIA_CLIENT_COMMAND));
    }

    @Test
    public void tapOnTheWeatherOpensTheForecastFromTheWeatherServer() throws Exception {
        // A last known network location, so the weather request has coordinates to use.
        Location sanDiego = new Location(LocationManager.NETWORK_PROVIDER);
        sanDiego.setLatitude(32.72);
        sanDiego.setLongitude(-117.16);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, sanDiego);
        // Created before the screen starts and stopped in the finally block, so a failed assertion
        // does not leave it running.
        StandInServer server = new StandInServer();
        try {
            View main = start().getWindow().getDecorView();
            main.findViewById(R.id.weather_container).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The detailed weather panel appears only after the background request finishes, so
            // the test waits for it.
            waitUntil(main, R.id.detailed_weather_container, View.VISIBLE);

            assertEquals(View.GONE, main.findViewById(R.id.detailed_weather_error_container).getVisibility());
            GridView hours = (GridView) main.findViewById(R.id.detailed_weather_hourly_grid);
            // The hourly grid and the daily list must each hold exactly as many entries as their
            // look-ahead integer resources.
            assertEquals(app.getResources().getInteger(R.integer.detailed_weather_hourly_look_ahead),
                    hours.getAdapter().getCount());
            ListView days = (ListView) main.findViewById(R.id.detailed_weather_daily_list);
            assertEquals(app.getResources().getInteger(R.integer.detailed_weather_daily_look_ahead),
                    days.getAdapter().getCount());

            // The tap also refreshed the current weather, which leaves the wake lock it took.
            Intent refresh = shadowOf(app).getNextStartedService();
            assertEquals(WeatherService.class.getName(), refresh.getComponent().getClassName());
            // handleIntent runs the started intent on the test thread, so the service's work
            // completes before the server is stopped.
            Robolectric.buildIntentService(WeatherService.class, refresh).create().handleIntent();
        } finally {
            server.stop();
        }
    }

    /** The calendar provider's answers: one calendar, one event starting in half an hour. */
    public static final class Calendar extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // Every path, including ones not matched below, gets a cursor with the requested
            // columns; unmatched paths get a cursor with no rows.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/calendars")) {
                // One calendar, with values "1" and 1 for the projection's two columns.
                rows.addRow(new Object[] {"1", 1});
            } else if (uri.getPath().startsWith("/instances")) {
                // The event begins 30 × 60,000 = 1,800,000 ms from now and ends 3,600,000 ms (one
                // hour) after that; the row also carries a title, a location, two zeros and an
                // ARGB color.
                long begin = System.currentTimeMillis() + 30 * 60000;
                rows.addRow(new Object[] {11L, begin, begin + 3600000, "Design review", "Room 4",
                        0, 0xFF039BE5});
            }
            return rows;
        }





    }

    @Test
    public void calendarEventWithinTheLookAheadIsTheNextEventEntry() throws Exception {
        // Registering under CalendarContract.AUTHORITY routes the app's calendar queries to the
        // Calendar class above.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        // A calendar app is installed; the app looks for one when it starts.
        ComponentName calendarApp =
                new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        // A launcher activity with an icon makes the calendar app findable by a query for launcher
        // activities.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendarApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendarApp, launcher);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.android.calendar",
                app.getResources().getDrawable(R.drawable.music_icon));
        // PackageToolBox keeps a static singleton. Setting it to null and calling init again makes
        // it rebuild after the calendar app has been added.
        Field toolBox = PackageToolBox.class.getDeclaredField("instance");
        toolBox.setAccessible(true);
        toolBox.set(null, null);
        PackageToolBox.init(app);
        // commit() writes synchronously, so the look-ahead value of "3" is stored before the
        // screen reads it; the event half an hour ahead must fall inside it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("EVENTS_LOOK_AHEAD", "3").commit();
        View main = start().getWindow().getDecorView();
        ListView list = (ListView) main.findViewById(R.id.notification_list_view);
        // Waits for the event row to be added to the list in the background.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View row = list.getChildAt(0);
        assertEquals("Design review", text(row, R.id.notification_title));
        // The location is shown with "at " in front of it.
        assertEquals("at Room 4", text(row, R.id.event_location));
    }

    @Test
    public void slideToUnlockClosesTheScreen() {
        MainActivity main = start();
        android.widget.SeekBar slider = null;
        android.view.ViewGroup unlock = (android.view.ViewGroup) main.findViewById(R.id.slide_to_unlock);
        // Finds the SeekBar among the unlock view's direct children; if there are several, the
        // last one is used.
        for (int i = 0; i < unlock.getChildCount(); i++) {
            if (unlock.getChildAt(i) instanceof android.widget.SeekBar) {
                slider = (android.widget.SeekBar) unlock.getChildAt(i);
            }
        }
        // From the handle to past the far end, in the slider's own coordinates.
        float y = slider.getHeight() / 2f;
        // Just inside the left padding, where the handle sits at zero progress.
        float from = slider.getPaddingLeft() + 2;
        // Twice the slider's width, which is past its far end, so the drag reaches the maximum.
        float to = slider.getWidth() * 2;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A completed slide is expected to finish the activity.
        assertTrue(main.isFinishing());
    }
}
