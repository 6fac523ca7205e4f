/*
 * Hosts a full-screen glance screen built from status, info, notification list, launcher and
 * media-control fragments, and ties them together through the listener callbacks this activity
 * implements. onCreate builds the layout and commits the fragments. onResume reapplies window
 * flags, immersive mode, preference-driven visibility and the call-state listener. onPause cancels
 * the pending re-hide, clears keyguard dismissal, stops call listening, collapses the launcher and
 * removes the weather detail. A stack of string tags records which overlay is open, the expanded
 * launcher panel or the detailed weather, so the back key closes the most recent one first. The
 * nested listener, receiver and runnable hold their targets through weak references, so system
 * callbacks can reach the activity or info fragment without keeping them alive.
 */
package com.solmero.snapdragon.glance.ui;

import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.predict.PredictService;
import com.solmero.snapdragon.glance.data.weather.WeatherUpdateListener;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherService;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.notifications.listener.NotificationAndMediaService;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.services.ScheduleAlarmsService;
import com.solmero.snapdragon.glance.ui.fragments.info.DetailedWeatherFragment;
import com.solmero.snapdragon.glance.ui.fragments.info.InfoFragment;
import com.solmero.snapdragon.glance.ui.fragments.launcher.LauncherFragment;
import com.solmero.snapdragon.glance.ui.fragments.launcher.LauncherPanelLayout;
import com.solmero.snapdragon.glance.ui.fragments.media.MediaControlsFragment;
import com.solmero.snapdragon.glance.ui.fragments.notification.NotificationListFragment;
import com.solmero.snapdragon.glance.ui.fragments.status.StatusFragment;
import com.solmero.snapdragon.glance.ui.settings.SettingsActivity;
import com.solmero.snapdragon.glance.ui.views.SlideToUnlockView;
import com.solmero.snapdragon.glance.ui.views.SwipeToDismissView;
import com.solmero.snapdragon.glance.util.ExpandCollapseAnimation;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Stack;

public class MainActivity extends FragmentActivity implements
        NotificationListFragment.NotificationStatusListener,
        LauncherFragment.LauncherStateListener, View.OnClickListener,
        InfoFragment.InfoFragmentClickListener,
        LauncherPanelLayout.SlideListener,
        SlideToUnlockView.OnUnlockListener, View.OnSystemUiVisibilityChangeListener,
        SwipeToDismissView.ViewDismissedCallback, MediaControlsFragment.CallbackListener {
    private static final Logger logger = GlanceLoggerFactory.getLogger();

    /**
     * Gap in dp between the bottom of the delete zone and the top of the expanded launcher panel;
     * onCreate converts it to pixels in deleteZoneGap.
     */
    private static final int DELETE_ZONE_GAP = 25;
    /**
     * Delay in milliseconds before the system bars are hidden again after they reappear in
     * immersive mode.
     */
    private static final long HIDE_SYSTEM_UI_AFTER = 2000L;

    /**
     * Scratch buffers shared by dispatchTouchEvent and adjustDeleteZonePos to turn a view's hit
     * rect into screen coordinates without allocating on every touch; both run on the main thread,
     * so they never overlap.
     */
    private final int[] locationTemp = new int[2];
    private final Rect rectTemp = new Rect();
    private AudioManager audioManager;
    /**
     * Platform short animation time, shared by the media controls' expand and collapse animations
     * and by the container's swipe-to-dismiss.
     */
    private int mediaControlsAnimTime;

    private final Handler handler = new Handler();
    private SafeRunnable hideSystemUiRunnable;
    /**
     * Tags of open overlays: LauncherPanelLayout.TAG is pushed when the panel expands and
     * DetailedWeatherFragment.TAG when the weather detail opens; each is removed when its overlay
     * closes, and onBackPressed pops the top one.
     */
    private final Stack<String> backStack = new Stack<String>();
    /**
     * Accelerate factor 2.5 gives x to the power 5, so the fade in onPanelSlide stays near its
     * full amount until the slide offset approaches 1.
     */
    private final TimeInterpolator notificationsFadeInterpolator =
            new AccelerateInterpolator(2.5f);

    private ViewGroup rootView;
    private View clearNotificationsView;
    private SlideToUnlockView slideToUnlockView;
    private LauncherPanelLayout launcherPanel;
    /**
     * Largest alpha reduction of the notifications, on a 0 to 255 scale: a resource fraction of
     * 0.6 gives 153.
     */
    private float notificationsFadeToPercent;
    private View cameraShortCut;
    private NotificationListFragment notificationListFragment;
    private LauncherFragment launcherFragment;
    private SwipeToDismissView mediaControlsContainer;
    /**
     * Target height handed to the expand animation in onShowMediaControls; read once in onCreate.
     */
    private int mediaControlsContainerHeight;
    private MediaControlsFragment mediaControlsFragment;
    /**
     * Set by the launcher through launcherShouldRemainOpen and reset on each resume; while true,
     * onPause leaves an expanded panel open.
     */
    private boolean launcherPanelShouldRemainOpen;
    /**
     * Non-null only while the detailed weather overlay is shown; onWeatherClicked uses that to
     * choose between opening the overlay and refreshing it.
     */
    private DetailedWeatherFragment detailedWeatherFragment;
    private BroadcastReceiver weatherUpdateReceiver;
    private PhoneStateListener phoneStateListener;
    private UserPreferences userPrefs;
    private View deleteZone;
    private int deleteZoneGap;

    /**
     * Hides the status and navigation bars while laying content out as if they were absent, so the
     * content does not shift when they come and go. With IMMERSIVE the bars stay hidden until the
     * user swipes from an edge, and onSystemUiVisibilityChange then schedules another call. Static
     * so SafeRunnable can call it holding only a weak activity reference.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void hideSystemUi(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int systemUiFlags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;

        decorView.setSystemUiVisibility(systemUiFlags);
    }

    private static void launchCamera() {
        PackageToolBox.get().launchCamera();
    }

    /**
     * Any state other than idle, ringing or off-hook, adds keyguard dismissal and finishes the
     * activity. It runs once with the current state when listening starts and again from
     * SafePhoneStateListener on each change.
     */
    private static void checkCallState(Activity activity, int callState) {
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.d("MainActivity.onCreate() intentAction: %s", getIntent().getAction());
        super.onCreate(savedInstanceState);

        // Without an accepted EULA, control passes to StartActivity and this activity finishes.
        if (!SystemPreferences.get().isEulaAccepted()) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }

        userPrefs = UserPreferences.get();
        // While the show-on-power-button preference is off, the opt-in dialog appears on each
        // creation.
        if (!userPrefs.showWhenPowerPressed()) {
            showPowerButtonOptInDialog();
        }

        // Converts dp to pixels with rounding: at density 2.0, 25 * 2.0 + 0.5 = 50.5, cast to 50;
        // at density 1.5, 37.5 + 0.5 = 38.0, cast to 38.
        deleteZoneGap = (int) (DELETE_ZONE_GAP * getResources().getDisplayMetrics().density + 0.5f);

        mediaControlsAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Reads userPrefs, so it must stay after the assignment above.
        setWindowFlags();

        rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.main_activity, null, true);
        applyBackground(rootView);
        setContentView(rootView);

        clearNotificationsView = findViewById(R.id.clear_notifications);
        clearNotificationsView.setOnClickListener(this);

        View v = findViewById(R.id.settings_btn);
        v.setOnClickListener(this);

        cameraShortCut = findViewById(R.id.camera_shortcut_btn);
        cameraShortCut.setOnClickListener(this);

        slideToUnlockView = (SlideToUnlockView) findViewById(R.id.slide_to_unlock);
        slideToUnlockView.setOnUnlockListener(this);

        launcherPanel = (LauncherPanelLayout) findViewById(R.id.center_panel);
        launcherPanel.setSlidingPanelCollapsedHeight(
                (int) getResources().getDimension(R.dimen.launcher_peep_height));
        launcherPanel.setPanelSlideListener(this);

        // getFraction with base and parent base of 1 returns the raw fraction, which is then
        // scaled to the 0 to 255 range.
        notificationsFadeToPercent =
                getResources().getFraction(R.fraction.notifications_fade_to_percent, 1, 1) * 255;

        // Set up extra panel
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.status_panel_container, StatusFragment.newInstance())
                .commitAllowingStateLoss();

        InfoFragment infoFragment = InfoFragment.newInstance();
        // The receiver holds the info fragment weakly; onStart registers it and onStop unregisters
        // it.
        weatherUpdateReceiver = new WeatherBroadcastReceiver(infoFragment);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.info_container, infoFragment)
                .commitAllowingStateLoss();


        // Set up notifications
        notificationListFragment = NotificationListFragment.newInstance();
        // Added under its tag so the fragment manager can look the list up by name.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.notification_list_container,
                        notificationListFragment, NotificationListFragment.TAG)
                .commitAllowingStateLoss();

        // Set up tabs
        launcherFragment = LauncherFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.launcher_container, launcherFragment)
                .commitAllowingStateLoss();

        // Set up media controls
        mediaControlsContainer = (SwipeToDismissView) findViewById(R.id.media_controls_container);
        mediaControlsContainer.setAnimationTime(mediaControlsAnimTime);
        mediaControlsContainer.setViewDismissedCallback(this);
        mediaControlsContainerHeight = mediaControlsContainer.getHeight();

        // The media controls fragment exists only on KitKat and later, matching the version checks
        // in onShowMediaControls and hideMediaControls.
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            mediaControlsFragment = MediaControlsFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(mediaControlsContainer.getId(), mediaControlsFragment)
                    .commitAllowingStateLoss();
        }

        // Lets onSystemUiVisibilityChange see the bars reappearing so it can hide them again in
        // immersive mode.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        refreshWeatherAndPredictions();

        // Runs the queued commits now, so the fragments' views are attached before onCreate
        // returns.
        getSupportFragmentManager().executePendingTransactions();

        deleteZone = findViewById(R.id.delete_zone);
        // Both hold the activity through a weak reference, so a pending handler post or a
        // telephony callback cannot keep a finished activity alive.
        hideSystemUiRunnable = new SafeRunnable(this);
        phoneStateListener = new SafePhoneStateListener(this);
    }

    /**
     * With immersive mode on, the navigation bar turns translucent and both bars are hidden. With
     * it off, the translucent-navigation flag is cleared by editing the window attributes, and the
     * visibility is reset to LAYOUT_STABLE alone, undoing any earlier hideSystemUi. Before KitKat
     * it does nothing.
     */
    private void goImmersive() {
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            if (userPrefs.isImmersiveModeEnabled()) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                hideSystemUi(this);
            } else {
                WindowManager.LayoutParams windowParams = getWindow().getAttributes();
                windowParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                getWindow().setAttributes(windowParams);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    private void refreshWeatherAndPredictions() {
        // Skipped before the EULA is accepted and in power-button mode; both services are started
        // through WakeLockManager.
        if (SystemPreferences.get().isEulaAccepted() && !userPrefs.showWhenPowerPressed()) {
            // Look for new predictions, but don't reschedule alarms.
            Bundle b = new Bundle();
            b.putBoolean(PredictService.EXTRA_RESCHEDULE, false);
            WakeLockManager.startWakeLockService(this, PredictService.class, b);

            // Start weather service
            WakeLockManager.startWakeLockService(this, WeatherService.class);
        }
    }

    /**
     * Built with the settings theme. The checkbox starts checked and the dialog can't be
     * cancelled, so OK is the only way out; OK stores the checkbox state as the power-button
     * preference and starts ScheduleAlarmsService.
     */
    private void showPowerButtonOptInDialog() {
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(this, R.style.Theme_Settings);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        final View v = LayoutInflater.from(contextThemeWrapper).
                inflate(R.layout.dlg_checkbox, null);
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        checkBox.setText(R.string.dlg_power_button_opt_in_chk_box);
        checkBox.setChecked(true);
        builder.setView(v)
                .setTitle(R.string.dlg_power_button_opt_in_title)
                .setMessage(R.string.dlg_power_button_opt_in_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userPrefs.setShowWhenPowerPressed(checkBox.isChecked());
                        WakeLockManager.startWakeLockService(MainActivity.this,
                                ScheduleAlarmsService.class);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    protected void onStart() {
        // Registered on every start and unregistered in onStop, so weather updates reach the info
        // fragment only while the activity is started.
        registerReceiver(weatherUpdateReceiver, new IntentFilter(WeatherUpdateListener.WEATHER_UPDATED));

        // Adds keyguard dismissal on each start; onPause clears it again.
        addDismissKeyguardFlag();
        super.onStart();
    }

    /**
     * Applies the background to the window and its transparency to the root view; onResume calls
     * it again so a changed background setting shows up.
     */
    private void applyBackground(ViewGroup rootView) {
        BackgroundManager bm = BackgroundManager.get(this);
        bm.applyBackground(getWindow());
        bm.setBackgroundTransparency(rootView);
    }

    /**
     * Runs in onCreate and again on each resume, so a change to the power-button preference takes
     * effect. When it is set, the window may show over the keyguard and the device may lock while
     * it is on; otherwise both flags are cleared. FLAG_TURN_SCREEN_ON is always cleared, so this
     * window does not ask for the screen to be turned on.
     */
    private void setWindowFlags() {
        // Check if we're running on kitkat
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (userPrefs.showWhenPowerPressed()) {
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * GONE removes the slider from the layout entirely when the preference is off.
     */
    private void showSlideToUnlock() {
        if (userPrefs.isSlideToUnlockEnabled()) {
            slideToUnlockView.setVisibility(View.VISIBLE);
        } else {
            slideToUnlockView.setVisibility(View.GONE);
        }
    }

    /**
     * The camera button is hidden when the preference is off or when device policy disables the
     * camera; passing null to getCameraDisabled checks every active admin. INVISIBLE keeps the
     * button's space in the layout.
     */
    private void showCameraIcon() {
        if (userPrefs.isCameraIconShown() &&
                !((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).getCameraDisabled(null)) {
            cameraShortCut.setVisibility(View.VISIBLE);
        } else {
            cameraShortCut.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The expand runs only when notification access is enabled and the container is currently
     * GONE, so repeated calls while it is shown don't restart the animation. An expanded launcher
     * panel is collapsed first.
     */
    @Override
    public void onShowMediaControls() {
        // Only display for API >= KitKat.
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT &&
                Util.isNotificationAccessEnabled(this) &&
                mediaControlsContainer.getVisibility() == View.GONE) {

            if (launcherPanel.isExpanded()) {
                launcherPanel.collapsePanel();
            }

            Animation toVisible = ExpandCollapseAnimation.createExpandAnimation(
                    mediaControlsContainer, mediaControlsAnimTime, mediaControlsContainerHeight);
            mediaControlsContainer.startAnimation(toVisible);
        }
    }

    @Override
    public void onHideMediaControls() {
        hideMediaControls();
    }

    /**
     * The container turns GONE only once the collapse animation ends, which makes it pass the GONE
     * check in onShowMediaControls again. resetDismissedView then clears the container's swiped
     * state before it is shown next time.
     */
    private void hideMediaControls() {
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            Animation toGone = ExpandCollapseAnimation.createCollapseAnimation(
                    mediaControlsContainer, mediaControlsAnimTime);
            toGone.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mediaControlsContainer.setVisibility(View.GONE);
                    mediaControlsContainer.resetDismissedView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mediaControlsContainer.startAnimation(toGone);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with the launcher allowed to close on pause, until the launcher asks
        // otherwise.
        launcherPanelShouldRemainOpen = false;

        // Reapplies everything that depends on user preferences, since they may have changed in
        // settings while the activity was paused.
        setWindowFlags();
        goImmersive();
        showSlideToUnlock();
        showCameraIcon();
        applyBackground(rootView);
        registerCallStateListener();

        // Counts each resume as a launch; onPause counts a matching dismiss.
        DataSharingPreferences.get().incrementValueAsync(DataSharingPreferences.COUNTER_LAUNCH, 1).commitAsync();
    }

    /**
     * While the weather overlay is shown, a touch inside its container is dispatched as usual, and
     * any touch outside removes the overlay and is consumed. The hit rect is in the parent's
     * coordinates, so it is shifted by the gap between the container's screen location and its
     * left and top before it is compared with raw screen coordinates. A container at top 100 whose
     * screen location is y 160 is shifted by 60, giving a top of 160.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (detailedWeatherFragment != null &&
                detailedWeatherFragment.isAdded() &&
                detailedWeatherFragment.getView() != null) {
            View parent = (View) detailedWeatherFragment.getView().getParent();
            if (parent != null) {
                parent.getHitRect(rectTemp);
                parent.getLocationOnScreen(locationTemp);
                rectTemp.offset(
                        locationTemp[0] - parent.getLeft(),
                        locationTemp[1] - parent.getTop());
                if (rectTemp.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    return super.dispatchTouchEvent(ev);
                }

                removeWeatherFrag();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(final View v) {

        // Settings and camera wait for an expanded launcher panel to finish collapsing before they
        // launch; with the panel collapsed, they launch at once.
        if (v.getId() == R.id.settings_btn || v.getId() == R.id.camera_shortcut_btn) {
            if (launcherPanel.isExpanded()) {
                launcherPanel
                        .collapsePanel(new LauncherPanelLayout.PanelCollapsedListener() {
                            @Override
                            public void onPanelCollapsed(View panel) {
                                if (v.getId() == R.id.settings_btn) {
                                    launchSettings();
                                }
                                if (v.getId() == R.id.camera_shortcut_btn) {
                                    launchCamera();
                                }
                            }
                        });
            } else {
                if (v.getId() == R.id.settings_btn) {
                    launchSettings();
                }
                if (v.getId() == R.id.camera_shortcut_btn) {
                    launchCamera();
                }
            }
        }

        // Clears every notification and hides the button until notificationListEmpty reports new
        // content.
        if (v.getId() == R.id.clear_notifications) {
            if (notificationListFragment != null) {
                notificationListFragment.removeAllNotifications();
                clearNotificationsView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void launchSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Don't allow user to fork off multiple tasks
        // for the settings activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onNotificationCountsUpdated(Map<String, Integer> counts) {
        if (launcherFragment != null) {
            launcherFragment.updateCounts(counts);
        }
    }

    /**
     * Posted through the handler, which belongs to the thread that created the activity, so the
     * visibility change runs there whatever thread reports the list state.
     */
    @Override
    public void notificationListEmpty(final boolean empty) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                clearNotificationsView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the most recent launch intent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending re-hide of the system bars so it can't run while the activity is
        // paused.
        handler.removeCallbacks(hideSystemUiRunnable);
        clearDismissKeyguardFlag();
        unregisterCallStateListener();

        // Unless the launcher asked to remain open, an expanded panel collapses 400 ms after
        // pausing, and the launcher fragment is told it is collapsed.
        if (launcherPanel != null &&
                launcherPanel.isExpanded() &&
                !launcherPanelShouldRemainOpen &&
                launcherFragment != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launcherPanel.collapsePanel();
                    launcherFragment.collapsed(true);
                }
            }, 400);
        }

        // The weather overlay never survives a pause.
        removeWeatherFrag();

        DataSharingPreferences.get().incrementValueAsync(DataSharingPreferences.COUNTER_DISMISS, 1).commitAsync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // that exception is caught and ignored.
        if (this.weatherUpdateReceiver != null) {
            try {
                unregisterReceiver(this.weatherUpdateReceiver);
            } catch (IllegalArgumentException e) {}
        }
    }

    /**
     * Pops the top tag. For the launcher tag, a panel that is still expanded collapses, and
     * onPanelCollapsed then removes any other copy of the tag. For the weather tag, the overlay is
     * removed. Both consume the press. An empty stack or any other tag falls through to the
     * default back behaviour.
     */
    @Override
    public void onBackPressed() {
        // We're treating the back stack like an activity stack here ...
        if (!backStack.isEmpty()) {
            String currentTag = backStack.pop();
            if (LauncherPanelLayout.TAG.equals(currentTag)) {
                if (launcherPanel.isExpanded()) {
                    launcherPanel.collapsePanel();
                    if (launcherFragment != null) {
                        launcherFragment.collapsed(true);
                    }
                }

                return;
            }

            if (DetailedWeatherFragment.TAG.equals(currentTag)) {
                removeWeatherFrag();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Can be called with no overlay shown: removing an absent tag does nothing, and the launcher
     * alpha that onWeatherClicked dimmed to 0.25 is restored to full either way. The fragment is
     * removed with a fade, and the field is cleared so the next weather click opens a new overlay.
     */
    private void removeWeatherFrag() {
        backStack.remove(DetailedWeatherFragment.TAG);
        launcherPanel.setAlpha(1f);
        if (detailedWeatherFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out)
                    .remove(detailedWeatherFragment)
                    .commitAllowingStateLoss();
            detailedWeatherFragment = null;
        }
    }

    /**
     * Listens only in power-button mode. The current state is checked right away, so opening the
     * screen during a call finishes it at once rather than waiting for the next change.
     */
    private void registerCallStateListener() {
        if (userPrefs.showWhenPowerPressed()) {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            checkCallState(this, manager.getCallState());
        }
    }

    private void unregisterCallStateListener() {
        // Stops listening with LISTEN_NONE under the same preference condition used when
        // registering.
        if (userPrefs.showWhenPowerPressed() && phoneStateListener != null) {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void launcherShouldRemainOpen(boolean open) {
        // Read by onPause to decide whether an expanded panel should be collapsed.
        launcherPanelShouldRemainOpen = open;
    }

    @Override
    public void launcherRequestLayout() {
        if (launcherPanel != null) {
            launcherPanel.requestChildLayout();
        }
    }

    /**
     * Sliding is turned off while the launcher is in edit mode and back on when it leaves.
     */
    @Override
    public void launcherInEditMode(boolean inEditMode) {
        launcherPanel.setSlidingEnabled(!inEditMode);
    }

    /**
     * The first click pushes the weather tag, shows the overlay with a fade and dims the launcher
     * to 25 percent alpha; clicks while it is shown only refresh it.
     */
    @Override
    public void onWeatherClicked() {
        if (detailedWeatherFragment == null) {
            backStack.push(DetailedWeatherFragment.TAG);
            detailedWeatherFragment = DetailedWeatherFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out)
                    .replace(R.id.detailed_weather, detailedWeatherFragment)
                    .commitAllowingStateLoss();
            launcherPanel.setAlpha(0.25f);
        } else {
            detailedWeatherFragment.refresh();
        }
    }

    /**
     * Volume keys are swallowed, reported as handled without being passed on, unless the volume
     * rocker preference is on or music is playing. Every other key is dispatched normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (UserPreferences.get().isVolumeRockerEnabled() ||
                        audioManager.isMusicActive()) {
                    handled = super.dispatchKeyEvent(event);
                } else {
                    handled = true;
                }

                break;
            default:
                handled = super.dispatchKeyEvent(event);
                break;
        }
        return handled;
    }

    /**
     * Fades the notifications and the unlock slider together. alpha = 1 - (fade * (1 - offset^5))
     * / 255: with a fade of 153, offset 0 gives 1 - 153/255 = 0.4, offset 0.5 gives 1 - 0.6 *
     * 0.96875 = about 0.42, and offset 1 gives 1.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        float currentAlpha = 1f - ((notificationsFadeToPercent *
                (1f - notificationsFadeInterpolator
                        .getInterpolation(slideOffset))) / 255);
        if (notificationListFragment != null) {
            notificationListFragment.setNotificationAlpha(currentAlpha);
        }
        if (slideToUnlockView != null) {
            slideToUnlockView.setAlpha(currentAlpha);
        }
    }

    /**
     * Mirrors onPanelExpanded: media controls can be swiped away again, the launcher tag leaves
     * the back stack, and the notification list is re-enabled.
     */
    @Override
    public void onPanelCollapsed(View panel) {
        mediaControlsContainer.setAllowDismiss(true);
        backStack.remove(LauncherPanelLayout.TAG);
        if (launcherFragment != null) {
            launcherFragment.collapsed(true);
        }
        if (notificationListFragment != null) {
            notificationListFragment.setEnabled(true);
        }
    }

    /**
     * Repositions the delete zone against the panel's new top. While the panel is expanded, the
     * media controls can't be swiped away and the notification list is disabled; the pushed tag
     * lets back collapse the panel.
     */
    @Override
    public void onPanelExpanded(View panel) {
        adjustDeleteZonePos();
        mediaControlsContainer.setAllowDismiss(false);
        backStack.push(LauncherPanelLayout.TAG);
        if (launcherFragment != null) {
            launcherFragment.collapsed(false);
        }
        if (notificationListFragment != null) {
            notificationListFragment.setEnabled(false);
        }
    }

    /**
     * Applies only when both the power-button and bypass-keyguard preferences are on, and only
     * while the screen is on, so dismissal is not requested with the display off.
     */
    private void addDismissKeyguardFlag() {
        if (!userPrefs.showWhenPowerPressed() ||
                !userPrefs.isBypassKeyguardEnabled()) {
            return;
        }

        boolean interactive = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
        if (interactive) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Uses the same preference check as addDismissKeyguardFlag, so it clears only a flag that
     * method may have set.
     */
    private void clearDismissKeyguardFlag() {
        if (!userPrefs.showWhenPowerPressed() ||
                !userPrefs.isBypassKeyguardEnabled()) {
            return;
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Puts the delete zone's bottom deleteZoneGap pixels above the sliding panel's top in screen
     * coordinates. A panel top at screen y 800 with a zone height of 60 and a gap of 50 gives a
     * top margin of 800 - 60 - 50 = 690. A null panel view leaves the zone where it is.
     */
    private void adjustDeleteZonePos() {
        View panelView = launcherPanel.getSlidingPanelView();
        if (panelView != null) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) deleteZone.getLayoutParams();

            panelView.getHitRect(rectTemp);
            panelView.getLocationOnScreen(locationTemp);
            rectTemp.offset(
                    locationTemp[0] - panelView.getLeft(),
                    locationTemp[1] - panelView.getTop());
            lp.setMargins(0, rectTemp.top - lp.height - deleteZoneGap, 0, 0);

            deleteZone.setLayoutParams(lp);
        }
    }

    /**
     * Unlocking only finishes this activity and leaves whatever is underneath.
     */
    @Override
    public void onUnlock() {
        finish();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // When the system bars come back in immersive mode, hide them again after a delay.
        if (userPrefs.isImmersiveModeEnabled() &&
                visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            handler.postDelayed(hideSystemUiRunnable, HIDE_SYSTEM_UI_AFTER);
        }
    }

    /**
     * Swiping the media controls away sends a play/pause command when music is active, then
     * collapses the container.
     */
    @Override
    public void onViewDismissed(View dismissedView) {
        if (dismissedView.getId() == mediaControlsContainer.getId()) {
            if (audioManager.isMusicActive()) {
                NotificationAndMediaService.sendMediaClientCommand(
                        NotificationAndMediaService.MediaClientCommand.PLAY_PAUSE);
            }
            hideMediaControls();
        }
    }

    /**
     * Holds the activity weakly, so the telephony registration doesn't keep it alive; a callback
     * that arrives after collection does nothing.
     */
    private static final class SafePhoneStateListener extends PhoneStateListener {
        private final WeakReference<Activity> parentActivity;

        SafePhoneStateListener(Activity activity) {
            this.parentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (parentActivity != null) {
                Activity activity = parentActivity.get();
                if (activity != null) {
                    checkCallState(activity, state);
                }
            }
        }
    }

    /**
     * Forwards the weather broadcast only while the info fragment is still reachable and added, so
     * a detached fragment is never asked to update.
     */
    private final static class WeatherBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<InfoFragment> infoFragment;

        WeatherBroadcastReceiver(InfoFragment infoFragment) {
            this.infoFragment = new WeakReference<InfoFragment>(infoFragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (infoFragment != null) {
                InfoFragment fragment = infoFragment.get();
                if (fragment != null && fragment.isAdded()) {
                    fragment.onWeatherUpdated();
                }
            }
        }
    }

    /**
     * Posted with a delay to hide the system bars again; if the activity has been collected by
     * then, it does nothing.
     */
    private final static class SafeRunnable implements Runnable {
        private final WeakReference<Activity> parentActivity;

        SafeRunnable(Activity activity) {
            this.parentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            if (parentActivity != null) {
                Activity activity = parentActivity.get();
                if (activity != null) {
                    runWithParent(activity);
                }
            }
        }

        /**
         * Delegates to the static hideSystemUi, which needs only an Activity.
         */
        public void runWithParent(Activity activity) {
            MainActivity.hideSystemUi(activity);
        }
    }
}
