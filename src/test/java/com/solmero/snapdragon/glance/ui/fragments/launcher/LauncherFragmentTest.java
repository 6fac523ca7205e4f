/*
 * Robolectric tests of the launcher panel in MainActivity. setUp installs three launchable
 * packages in the shadow package manager and stores app and contact predictions as JSON in
 * SystemPreferences, listed in falling score order. It also turns on contact predictions,
 * including numbers that are in no phone book. Each test builds the activity through start(),
 * which expands the panel by drawing frames, then clicks, long-press drags, delivers activity
 * results, updates notification counts or recreates the activity. It reads the grids back through
 * cells() as packages, numbers, ids or cell types.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.contacts.ContactMethod;
import com.solmero.snapdragon.glance.persist.LauncherUserContact;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.MainActivity;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherFragmentTest {

    /**
     * Each constant is used both as the package name and as its label.
     */
    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";
    private static final String NEWS = "com.example.news";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Touch mode is switched on before any activity is built, so views behave as they do under
        // finger input.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Each test is a new process to the app, whose PackageToolBox is built once per process:
        // the one a test before built would hold that test's application.
        final Field instance = PackageToolBox.class.getDeclaredField("instance");
        // The static field is cleared before init, so init builds a fresh PackageToolBox for this
        // test's application; calling init first would keep the old one.
        instance.setAccessible(true);
        instance.set(null, null);
        PackageToolBox.init(app);

        installApp(MAIL);
        installApp(MAPS);
        installApp(NEWS);
        // Apps are stored as MAIL 0.9, MAPS 0.8, NEWS 0.7, and the grid assertions expect them
        // shown in that order.
        SystemPreferences.get().setValue(SystemPreferences.PREDICTED_APPS, new Gson().toJson(Arrays.asList(
                new AppResult(MAIL, true, 0.9), new AppResult(MAPS, true, 0.8), new AppResult(NEWS, true, 0.7))));
        // Two contact predictions follow the apps: one marked CALL, one marked SMS.
        SystemPreferences.get().setValue(SystemPreferences.PREDICTED_CONTACTS, new Gson().toJson(Arrays.asList(
                new ContactResult("441234567", "CALL", 0.9), new ContactResult("447654321", "SMS", 0.8))));
        final UserPreferences userPrefs = UserPreferences.get();
        userPrefs.setValue(UserPreferences.PREDICT_SHOW_CONTACTS, true);
        // With immediate dialling off, the click test expects an ACTION_DIAL intent rather than a
        // started call.
        userPrefs.setValue("DIAL_IMMEDIATELY", false);
        // Predict numbers that are not in the (empty) phone book.
        userPrefs.setValue("ALLOW_RAW_NUMBERS", true);
    }

    /**
     * Registers a package with a label and a blue icon. It also answers a MAIN/LAUNCHER intent
     * limited to that package with an activity named pkg + ".Main", the component the click test
     * expects to start.
     */
    private static void installApp(String pkg) {
        final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pkg;
        packageInfo.applicationInfo.nonLocalizedLabel = pkg;
        packageManager.installPackage(packageInfo);
        packageManager.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        final ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.nonLocalizedLabel = pkg;
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = pkg;
        resolveInfo.activityInfo.name = pkg + ".Main";
        resolveInfo.activityInfo.applicationInfo = packageInfo.applicationInfo;
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), resolveInfo);
    }

    /**
     * Opens the glance screen and pulls up the launcher panel.
     */
    private static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // work posted during that.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        final LauncherPanelLayout panel = (LauncherPanelLayout) controller.get().findViewById(R.id.center_panel);
        panel.expandPanel();
        // The panel slides as the screen is drawn, a frame at a time.
        final View screen = controller.get().getWindow().getDecorView();
        // The bitmap matches the decor view's size. Each pass draws one frame and advances 16 ms,
        // for at most 100 frames (about 1.6 s of looper time). If the panel never reports
        // expanded, the loop still ends and the test goes on.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100 && !panel.isExpanded(); frame++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        idle();
        return controller;
    }

    /**
     * Runs what is due on the main thread, a frame's layout included.
     */
    private static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * What each cell of a grid shows: the app's package or the contact's number.
     */
    private static List<Object> cells(LauncherGrid grid) {
        // Maps each adapter item in order. An AppCell gives its package. A ContactCell gives its
        // number, or its id when the number is null. Anything else gives its CellType. For
        // example, a favourite picked as contact 7 shows as 7L.
        final List<Object> cells = Lists.newArrayList();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            final LauncherCell cell = (LauncherCell) grid.getAdapter().getItem(i);
            if (cell instanceof AppCell) {
                cells.add(((AppCell) cell).getPackage());
            } else if (cell instanceof ContactCell) {
                cells.add(((ContactCell) cell).getContactNumber() != null
                        ? ((ContactCell) cell).getContactNumber() : ((ContactCell) cell).getId());
            } else {
                cells.add(cell.getType());
            }
        }
        return cells;
    }

    /**
     * Long-presses the view and drags it by touch onto the target.
     */
    private static void drag(MainActivity activity, View view, View target) {
        final int[] from = new int[2];
        final int[] to = new int[2];
        // Both points are read after layout. The touch goes down at the centre of the view and
        // ends at the centre of the target.
        view.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        final float toX = to[0] + target.getWidth() / 2f;
        final float toY = to[1] + target.getHeight() / 2f;
        final View decorView = activity.getWindow().getDecorView();
        final long downTime = SystemClock.uptimeMillis();
        // Every event shares one downTime, so the view system treats them as one gesture that
        // starts here.
        decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
                from[0] + view.getWidth() / 2f, from[1] + view.getHeight() / 2f, 0));
        // Holding past the long-press timeout, plus 100 ms, lets the long press start the drag
        // before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Two moves then an up, all at the target point, end the drag over the target.
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, toX, toY, 0));
        }
        idle();
    }

    @Test
    public void predictionsAppearInOrderLessTheBannedOnes() {
        // MAPS and the SMS number are banned. The remaining cells must keep their stored order:
        // MAIL, NEWS, then the call number.
        UserPreferences.get().saveBannedApps(ImmutableSet.of(MAPS));
        UserPreferences.get().saveBannedContacts(ImmutableSet.of("447654321"));

        final MainActivity activity = start().get();

        assertEquals(Arrays.<Object>asList(MAIL, NEWS, "441234567"),
                cells((LauncherGrid) activity.findViewById(R.id.launcher_grid)));
    }

    @Test
    public void clickStartsTheAppOrDialsTheContact() {
        final MainActivity activity = start().get();
        final LauncherGrid grid = (LauncherGrid) activity.findViewById(R.id.launcher_grid);

        // Child 0 is MAIL, the highest-scored app.
        grid.getChildAt(0).performClick();
        assertEquals(new ComponentName(MAIL, MAIL + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());

        // Child 3 is the first contact, after the three apps. The dial URI gains a leading plus
        // before the stored number.
        grid.getChildAt(3).performClick();
        final Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441234567", dial.getDataString());
    }

    @Test
    public void favouriteAddedIsKeptWhenTheFragmentIsMadeAgain() {
        final ActivityController<MainActivity> controller = start();
        final LauncherGrid userGrid = (LauncherGrid) controller.get().findViewById(R.id.launcher_user_grid);
        // With no favourites saved, the user grid holds only the add cell.
        assertEquals(Arrays.<Object>asList(CellType.ADD_USER_ITEM), cells(userGrid));

        userGrid.getChildAt(0).performClick();
        final ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_content_container);
        // The add cell opens a popup. Its second entry must start a pick from the contacts URI,
        // and the result returned is contact 7.
        items.getChildAt(1).performClick();
        final Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(controller.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        idle();

        // Recreating builds a new activity and fragment, so the favourite must come from saved
        // state. It appears as its id 7L, ahead of the add cell.
        controller.recreate();
        idle();

        assertEquals(Arrays.<Object>asList(7L, CellType.ADD_USER_ITEM),
                cells((LauncherGrid) controller.get().findViewById(R.id.launcher_user_grid)));
    }

    @Test
    public void favouriteDroppedOnTheDeleteZoneIsGoneAndStaysGone() {
        // A favourite saved at position 0 before the activity starts fills the first user cell.
        SystemPreferences.get().saveUserContacts(ImmutableMap.of(
                0, new LauncherUserContact("441112223", ContactMethod.PHONE)));
        final ActivityController<MainActivity> controller = start();
        final LauncherGrid userGrid = (LauncherGrid) controller.get().findViewById(R.id.launcher_user_grid);
        assertEquals(Arrays.<Object>asList("441112223", CellType.ADD_USER_ITEM), cells(userGrid));

        // Dropping the favourite on the delete zone must remove it at once and again after
        // recreate, so the removal reaches storage.
        drag(controller.get(), userGrid.getChildAt(0), controller.get().findViewById(R.id.delete_zone));

        assertEquals(Arrays.<Object>asList(CellType.ADD_USER_ITEM), cells(userGrid));
        controller.recreate();
        idle();
        assertEquals(Arrays.<Object>asList(CellType.ADD_USER_ITEM),
                cells((LauncherGrid) controller.get().findViewById(R.id.launcher_user_grid)));
    }

    @Test
    public void favouriteDroppedOnAnotherTakesItsPlace() {
        // Two favourites are saved at positions 0 and 1. Dropping the first on the second swaps
        // them, and the swap is checked only after recreate.
        SystemPreferences.get().saveUserContacts(ImmutableMap.of(
                0, new LauncherUserContact("441112223", ContactMethod.PHONE),
                1, new LauncherUserContact("441112224", ContactMethod.SMS)));
        final ActivityController<MainActivity> controller = start();
        final LauncherGrid userGrid = (LauncherGrid) controller.get().findViewById(R.id.launcher_user_grid);

        drag(controller.get(), userGrid.getChildAt(0), userGrid.getChildAt(1));

        controller.recreate();
        idle();
        assertEquals(Arrays.<Object>asList("441112224", "441112223", CellType.ADD_USER_ITEM),
                cells((LauncherGrid) controller.get().findViewById(R.id.launcher_user_grid)));
    }

    @Test
    public void predictionDroppedOnTheDeleteZoneIsBannedAfterConfirmation() {
        final MainActivity activity = start().get();
        final LauncherGrid grid = (LauncherGrid) activity.findViewById(R.id.launcher_grid);

        // Dropping a prediction opens a confirmation dialog, not an immediate ban.
        drag(activity, grid.getChildAt(0), activity.findViewById(R.id.delete_zone));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // MAIL goes, and the other four predictions keep their order: MAPS, NEWS, then both
        // numbers.
        assertEquals(Arrays.<Object>asList(MAPS, NEWS, "441234567", "447654321"), cells(grid));
        assertTrue(UserPreferences.get().loadBannedApps().contains(MAIL));
        assertFalse(UserPreferences.get().showBanPredictAppConfirm());
    }

    @Test
    public void updateCountsShowsABadgeOnTheAppsCellAndNoneOnTheOthers() {
        final MainActivity activity = start().get();

        // Only NEWS gets a count, 3. It sits at child 2 after MAIL and MAPS.
        activity.onNotificationCountsUpdated(ImmutableMap.of(NEWS, 3));
        idle();

        final LauncherGrid grid = (LauncherGrid) activity.findViewById(R.id.launcher_grid);
        final TextView count = (TextView) grid.getChildAt(2).findViewById(R.id.notification_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("3", count.getText().toString());
        // The badge background must come from the app badge drawable resource.
        assertEquals(R.drawable.cell_badge_app, shadowOf(count.getBackground()).getCreatedFromResId());
        // A cell without a count paints nothing of its badge.
        final View mail = grid.getChildAt(0);
        // The MAIL cell's badge view, found by its tag string, has no background, and its count
        // stays invisible rather than gone.
        assertNull(mail.findViewWithTag(app.getString(R.string.tag_badge)).getBackground());
        assertEquals(View.INVISIBLE, mail.findViewById(R.id.notification_count).getVisibility());
    }
}
