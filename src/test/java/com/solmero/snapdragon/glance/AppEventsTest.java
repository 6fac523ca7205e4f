package com.solmero.snapdragon.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solmero.snapdragon.glance.data.predict.PredictServiceReceiver;
import com.solmero.snapdragon.glance.data.upload.DataUploadService;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherServiceReceiver;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.receivers.LaunchGlanceReceiver;
import com.solmero.snapdragon.glance.services.ScheduleAlarmsService;
import com.solmero.snapdragon.glance.ui.FinishActivity;
import com.solmero.snapdragon.glance.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

/**
 * What the app does on the system's broadcasts: screen off, boot completed, power connected.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    private Application app;

    @Before
    public void eulaAccepted() {
        app = RuntimeEnvironment.getApplication();
        SystemPreferences.get().setEulaAccepted(true);
    }

    private Set<String> alarmReceivers() {
        Set<String> receivers = new HashSet<String>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return receivers;
    }

    @Test
    public void screenOffStartsTheGlanceScreen() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffWithADelaySetsTheLaunchAlarmAndClosesTheScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LAUNCH_GLANCE_WHEN", "5000").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FinishActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(alarmReceivers().contains(LaunchGlanceReceiver.class.getName()));
    }

    @Test
    public void bootCompletedSetsTheAlarmsThroughScheduleAlarmsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleAlarmsService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ScheduleAlarmsService.class, started).create().get()
                .doWakefulWork(started, System.currentTimeMillis());

        Set<String> receivers = alarmReceivers();
        assertTrue(receivers.contains(WeatherServiceReceiver.class.getName()));
        assertTrue(receivers.contains(PredictServiceReceiver.class.getName()));
    }

    @Test
    public void powerConnectedStartsTheReschedulingAndTheUpload() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent reschedule = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleAlarmsService.class.getName(), reschedule.getComponent().getClassName());
        assertTrue(reschedule.getBooleanExtra(Intent.ACTION_POWER_CONNECTED, false));
        assertEquals(DataUploadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
