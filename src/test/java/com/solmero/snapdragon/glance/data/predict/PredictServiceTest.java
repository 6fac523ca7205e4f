package com.solmero.snapdragon.glance.data.predict;

import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.CallLog;

import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.BatterySampleDao;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PredictServiceTest {
  private static final long MINUTE = 60 * 1000L;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;

  /**
   * Call log stand-in: one SQLite table with the call log's columns.
   */
  public static class CallLogStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, type INTEGER, duration INTEGER,"
          + " name TEXT)");
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String order) {
      return db.query("calls", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      db.insert("calls", null, values);
      return uri;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private Application app;
  private long now;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    SystemPreferences.init(app);
    UserPreferences.init(app);
    DataSharingPreferences.init(app);
    ConsiaApplication.create(app, true);
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    new ConsiaSystemUpdateImpl().parseSettingsFileAndSave(app, db.getPropertyDao(),
        db.getEventBlacklistDao());
    db.release();
    Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
    now = System.currentTimeMillis();
  }

  /** Starts PredictService as the alarm does: through its receiver and the wake lock. */
  private void runAlarm() {
    new PredictServiceReceiver().onReceive(app, new Intent(app, PredictServiceReceiver.class));
    Intent started = shadowOf(app).getNextStartedService();
    Robolectric.buildService(PredictService.class, started).create().get()
        .doWakefulWork(started, now);
  }

  private void call(String number, long time) {
    ContentValues values = new ContentValues();
    values.put(CallLog.Calls.NUMBER, number);
    values.put(CallLog.Calls.DATE, time);
    values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
    values.put(CallLog.Calls.DURATION, 60);
    app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
  }

  @Test
  public void predictsTheAppAndNumberOfThisHourAndTheBatteryTimeTheDrainImplies()
      throws Exception {
    ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
    // Each day: mail and a call to 1111 12 hours before this hour, maps and 2222 6 hours before,
    // news and 3333 at this hour (today not yet).
    for (int day = 0; day <= 7; day++) {
      long hour = now - day * DAY;
      usage.addEvent("com.example.mail", hour - 12 * HOUR, MOVE_TO_FOREGROUND);
      call("+441111111111", hour - 12 * HOUR);
      usage.addEvent("com.example.maps", hour - 6 * HOUR, MOVE_TO_FOREGROUND);
      call("+442222222222", hour - 6 * HOUR);
      if (day > 0) {
        usage.addEvent("com.example.news", hour, MOVE_TO_FOREGROUND);
        call("+443333333333", hour);
      }
    }
    // On battery, 1 % every 15 minutes for the last 3 hours, down to 60 % now: 4 % an hour.
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    for (int i = 12; i > 0; i--) {
      db.getBatterySampleDao().add(new BatterySampleDao.Sample(now - i * 15 * MINUTE, 60 + i,
          false));
    }
    db.release();
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, 0));

    runAlarm();

    assertEquals("com.example.news",
        SystemPreferences.get().getPredictApps().get(0).getPackageName());
    assertEquals("443333333333",
        SystemPreferences.get().getPredictContacts().get(0).getPhoneNumber());
    PredictApi predictApi = PredictApi.connect(app);
    assertEquals(15 * HOUR, predictApi.getBatteryTimeRemaining(0), MINUTE);
    predictApi.disconnect();
  }

  @Test
  public void emptyHistoryGivesEmptyListsAndUnknownTimeAndTheAlarmIsRescheduled() {
    SystemPreferences.get().setEulaAccepted(true);
    UserPreferences.get().setShowWhenPowerPressed(true);

    runAlarm();

    assertTrue(SystemPreferences.get().getPredictApps().isEmpty());
    assertTrue(SystemPreferences.get().getPredictContacts().isEmpty());
    PredictApi predictApi = PredictApi.connect(app);
    assertTrue(predictApi.getBatteryTimeRemaining(0) <= 0);
    predictApi.disconnect();
    ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm();
    assertEquals(PredictServiceReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertTrue(alarm.getTriggerAtMs() >= now + 15 * MINUTE);
  }
}
