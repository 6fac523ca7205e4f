/*
 * Sends system broadcasts to the app under Robolectric and checks the activities, services and
 * alarms that follow. Each test pumps the main looper so the registered receivers run, then reads
 * started activities and services from the application's shadow. Alarms are found by the receiver
 * class their pending intents target, and uploads are counted by a local server that records them.
 */
package com.solmero.snapdragon.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solmero.snapdragon.glance.data.StandInServer;
import com.solmero.snapdragon.glance.data.predict.PredictServiceReceiver;
import com.solmero.snapdragon.glance.data.upload.DataUploadService;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherServiceReceiver;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the app does on the system's broadcasts (screen off, boot completed, power connected)
 * once the user has opted in to showing Glance on the power button.
 */
@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    private Application app;

    @Before
    public void eulaAccepted() {
        app = RuntimeEnvironment.getApplication();
        // Set before every test through the app's preference singletons, so each broadcast meets
        // an opted-in user.
        SystemPreferences.get().setEulaAccepted(true);
        UserPreferences.get().setShowWhenPowerPressed(true);
    }

    private Set<String> alarmReceivers() {
        Set<String> receivers = new HashSet<String>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The saved intent inside each alarm's pending intent names its receiver; the set drops
        // repeats, so only presence can be checked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return receivers;
    }

    /**
     * Runs the intent services the app started, as the system would, so none is left holding the
     * wake lock it was started under.
     *
     * @return the names of the services started
     */
    private List<String> runStartedServices() throws Exception {
        List<String> started = new ArrayList<String>();
        // Reads the queue until it is empty; a service queued while another runs here is picked up
        // too if it lands in the same queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Only IntentService subclasses can be built this way; other started services are
            // recorded by name only.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().handleIntent();
            }
        }
        return started;
    }

    @Test
    public void screenOffStartsTheGlanceScreen() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Robolectric queues the broadcast on the main looper, so nothing reaches the receivers
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Called only for its cleanup; its list is not checked here.
        runStartedServices();
    }

    @Test
    public void screenOffWithADelaySetsTheLaunchAlarmAndClosesTheScreen() throws Exception {
        // A 5000 delay stored as a string preference; commit writes it before the broadcast is
        // sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LAUNCH_GLANCE_WHEN", "5000").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FinishActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only the closing screen is started now; the glance screen is left to the
        // LaunchGlanceReceiver alarm.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(alarmReceivers().contains(LaunchGlanceReceiver.class.getName()));
        runStartedServices();
    }

    @Test
    public void bootCompletedSetsTheAlarmsThroughScheduleAlarmsService() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The alarms are checked only after the services have run, since ScheduleAlarmsService
        // runs first and the test expects the alarms to be set through it.
        assertEquals(ScheduleAlarmsService.class.getName(), runStartedServices().get(0));

        Set<String> receivers = alarmReceivers();
        assertTrue(receivers.contains(WeatherServiceReceiver.class.getName()));
        assertTrue(receivers.contains(PredictServiceReceiver.class.getName()));
    }

    @Test
    public void powerConnectedStartsTheReschedulingAndTheUpload() throws Exception {
        // Data sharing is turned on and the server started before the broadcast, so the upload run
        // below has somewhere to send.
        UserPreferences.get().setShareDataEnabled(true);
        StandInServer server = new StandInServer();
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            shadowOf(Looper.getMainLooper()).idle();
            List<String> started = runStartedServices();

            assertEquals(ScheduleAlarmsService.class.getName(), started.get(0));
            // Rescheduling is expected to be queued before the upload.
            assertEquals(DataUploadService.class.getName(), started.get(1));
            assertTrue(alarmReceivers().contains(PredictServiceReceiver.class.getName()));
            // Exactly one upload reached the server, so the upload service did its work when run
            // above.
            assertEquals(1, server.uploads().size());
        } finally {
            server.stop();
        }
    }
}
