/*
 * Walks StartActivity's first-run flow under Robolectric. Before each test, the chipset-check
 * outcome "true" is written to the VALID_CHIPSET key in the Consia key-value store. The main test
 * follows the chain EULA → data sharing → tutorial → Glance screen. Each next activity is built
 * from the intent that the previous one started, taken from the shadow application's queue of
 * started activities. The other tests cover declining the EULA, an EULA that was already accepted,
 * and a failed chipset check that shows a notice and closes the app. Assertions read the outcome
 * from SystemPreferences, UserPreferences, the started-activity and started-service queues, and
 * the latest dialog.
 */
package com.solmero.snapdragon.glance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.predict.PredictService;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherService;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.services.ScheduleAlarmsService;
import com.solmero.snapdragon.glance.ui.legals.DataSharingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * The start after the chipset check (its outcome is stored before each test): the EULA, the
 * data-sharing choice, the tutorial and the first Glance screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private Application app;

    @Before
    public void chipsetChecked() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with a passed check; the failure test overwrites it with "false"
        // before building StartActivity.
        storeChipsetCheck("true");
    }

    /**
     * Writes the outcome through the DAO and releases the database in the finally block, so the
     * handle is released even if setValue throws.
     */
    private static void storeChipsetCheck(String outcome) throws Exception {
        ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        try {
            db.getKeyValueDao().setValue("VALID_CHIPSET", outcome);
        } finally {
            db.release();
        }
    }

    @Test
    public void acceptedEulaLeadsToDataSharingChoiceAndTutorial() {
        // StartActivity shows the EULA here because no earlier acceptance is stored.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SystemPreferences.get().isEulaAccepted());
        assertTrue(start.isFinishing());
        // getNextStartedActivity removes and returns the oldest recorded intent, so successive
        // calls step through the activities in the order they were started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DataSharingActivity.class.getName(), next.getComponent().getClassName());

        // Built with the captured intent so that any extras StartActivity put on it reach
        // DataSharingActivity.
        Robolectric.buildActivity(DataSharingActivity.class, next).setup();
        // The data-sharing choice is shown as a dialog when the activity is set up, so it is the
        // latest dialog.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stands for agreeing to share data, which is asserted just below.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UserPreferences.get().isShareDataEnabled());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        // The tutorial opens at its first step; leaving it opens the Glance screen.
        TutorialActivity tutorial =
                Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.layout_intro).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.layout1).getVisibility());
        // exit is called directly, with a null argument, to leave the tutorial without clicking
        // through its steps.
        tutorial.exit(null);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The first Glance screen refreshes weather and predictions and asks about the power button.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs the work posted while the Glance screen started, including its service starts and
        // the opt-in dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> started = new HashSet<String>();
        // Drains every service start recorded so far into a set. The loop ends when the queue
        // returns null, and the order is not checked.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(WeatherService.class.getName()));
        assertTrue(started.contains(PredictService.class.getName()));
        AlertDialog optIn = (AlertDialog) ShadowDialog.getLatestDialog();
        // The opt-in checkbox starts out checked.
        assertTrue(((CheckBox) optIn.findViewById(R.id.checkbox)).isChecked());
        optIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UserPreferences.get().showWhenPowerPressed());
        // The queue was emptied above, so this start is the one caused by the opt-in click.
        assertEquals(ScheduleAlarmsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void declinedEulaKeepsTheAppClosed() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_decline).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(start.isFinishing());
        assertFalse(SystemPreferences.get().isEulaAccepted());
        // Null means declining did not start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void acceptedEulaGoesStraightToTheGlanceScreen() {
        // Stored before StartActivity is built, so it finishes during setup without showing the
        // EULA.
        SystemPreferences.get().setEulaAccepted(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertTrue(start.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedChipsetCheckShowsTheDeviceListAndOkClosesTheApp() throws Exception {
        // Overwrites the "true" outcome stored by the @Before method.
        storeChipsetCheck("false");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(start.isFinishing());
        // Closing from the notice leaves the power-button opt-in off and starts no activity.
        assertFalse(UserPreferences.get().showWhenPowerPressed());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
