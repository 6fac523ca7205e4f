/*
 * Shows Android status-bar notifications as a swipeable list, plus one reminder built from the
 * device calendar for the next upcoming event. Notification callbacks from
 * NotificationEventManager hand over StatusBarNotification objects. Each one is turned into a
 * GlanceNotification by the factory on a pool thread, then added to the adapter on the UI thread.
 * A calendar-app notification whose title matches the glance reminder replaces that reminder.
 * Reminders the user dismissed are remembered by id and start time, and that map is written to
 * SystemPreferences on pause and merged back on resume. The hosting activity must implement
 * NotificationStatusListener and is told when the list becomes empty or non-empty and what the
 * per-key counts are.
 */
package com.solmero.snapdragon.glance.ui.fragments.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.calendar.CalendarDb;
import com.solmero.snapdragon.glance.data.calendar.DeviceCalendars;
import com.solmero.snapdragon.glance.data.calendar.EventInfo;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.notifications.GlanceNotification;
import com.solmero.snapdragon.glance.notifications.GlanceNotificationFactory;
import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.notifications.custom.GlanceCalendarReminder;
import com.solmero.snapdragon.glance.notifications.listener.NotificationEventListener;
import com.solmero.snapdragon.glance.notifications.listener.NotificationEventManager;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.ColoredEdgeListView;
import com.solmero.snapdragon.glance.ui.views.ListViewSwipeToDismissListener;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Also acts as its own item-click, click, scroll and notification-event listener, so every
 * callback below shares the fields of one instance.
 */
public class NotificationListFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        NotificationEventListener, AbsListView.OnScrollListener {

    public static final String TAG = NotificationListFragment.class
            .getSimpleName();
    private static final Logger logger = GlanceLoggerFactory.getLogger();

    /**
     * Bound to the looper of the thread that constructs the fragment; adapter changes coming from
     * notification callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Reminders this fragment has itself put into the adapter; removeGlanceCalendarReminders holds
     * this list's lock while iterating it, as a synchronized list requires.
     */
    private final List<GlanceCalendarReminder> glanceCalendarRemindersShowing =
            Collections.synchronizedList(new ArrayList<GlanceCalendarReminder>());

    /**
     * Maps each dismissed reminder to the event start time it had when dismissed, so a rescheduled
     * event can be detected and shown again.
     */
    private final Map<Long, Long> removedGlanceCalendarReminders
            = Collections.synchronizedMap(new HashMap<Long, Long>()); //<EventId, Start>

    /**
     * Titles of calendar-app notifications currently in the list; addNotification adds them and
     * the removal paths and removeAllNotifications take them out.
     */
    private final Set<String> calendarAppNotificationsShowing =
            Collections.synchronizedSet(new HashSet<String>());

    private final NotificationEventManager notificationEventManager =
            NotificationEventManager.getInstance();


    private final NotificationListAdapter notificationListAdapter =
            new NotificationListAdapter();

    private UserPreferences userPrefs;
    /**
     * True only while notification access is off; it decides whether tapping the empty container
     * opens settings directly or shows a dialog first.
     */
    private boolean shouldReEnableNotificationAccess;
    private SystemPreferences sysPrefs;
    private GlanceNotificationFactory glanceNotificationFactory;

    private ColoredEdgeListView listView;
    private View listContainer;
    private View noNotificationsContainer;
    private TextView noNotificationsText;
    private TextView noNotificationsSubText;

    private ListViewSwipeToDismissListener listViewSwipeToDismissListener;
    private NotificationStatusListener notificationStatusListener;
    /**
     * Kept so removeAllNotifications can cancel a load that is still adding items.
     */
    private AsyncTask<Void, GlanceNotification, Void> loadAllNotificationsTask;
    /**
     * True while a load task runs; showNotificationListView holds back
     * notificationListEmpty(false) until the task's onPostExecute reports once at the end.
     */
    private boolean listIsLoading;
    /**
     * Set from onScrollStateChanged; while true, newly posted notifications are not added, and
     * returning to idle asks the manager for the current notifications again.
     */
    private boolean scrolling;

    private CalendarDb calendarDb;
    /**
     * Identities from the last full notification list; onAllNotificationsLoaded builds only those
     * not in it. It starts empty in onCreate, so the first full list builds every entry.
     */
    private Set<StatusBarNotificationWrapper> prevNotificationsShowing;

    public NotificationListFragment() {
    }

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    /**
     * Decides by the posting package, not by notification type, so it is true only for
     * notifications mirrored from a calendar app.
     */
    private static boolean isCalendarAppNotification(GlanceNotification notification) {
        return PackageToolBox.isCalendarApp(notification.getNotificationPackage());
    }

    /**
     * The listener is registered before the host is checked; a host that does not implement
     * NotificationStatusListener gets an IllegalStateException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        notificationEventManager.registerNotificationEventListener(this);
        try {
            notificationStatusListener = (NotificationStatusListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString()
                    + " must implement OnNotificationStatusListener");
        }
    }

    /**
     * Undoes the registration from onAttach, so no notification callbacks arrive while the
     * fragment has no activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        notificationEventManager.unRegisterNotificationEventListener();
    }

    /**
     * setRetainInstance(true) keeps this instance across configuration changes, so the adapter,
     * the dismissed-reminder map and the previous snapshot survive them, and onCreate is not run
     * again.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        this.sysPrefs = SystemPreferences.get();
        this.userPrefs = UserPreferences.get();
        this.calendarDb = CalendarDb.open(getActivity());
        this.glanceNotificationFactory = GlanceNotificationFactory.newInstance(
                NotificationViewIds.get(), PackageToolBox.get());
        this.prevNotificationsShowing = Sets.newHashSet();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        logger.d("NotificationListFragment.onCreateView()");
        return inflater.inflate(R.layout.notification_list_fragment, container, false);
    }

    /**
     * Swipes in both directions go through removeNotificationAtPos. The positions arrive in
     * reverse sorted order, so removing them one by one from the front of the array never shifts
     * an index still waiting to be removed.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        this.noNotificationsContainer = view.findViewById(R.id.no_notifications_container);
        this.noNotificationsText = (TextView) view.findViewById(R.id.no_notifications_text);
        this.noNotificationsSubText = (TextView) view.findViewById(R.id.no_notifications_subtext);
        this.listContainer = view.findViewById(R.id.list_container);
        this.listView = (ColoredEdgeListView) view.findViewById(R.id.notification_list_view);
        this.listView.setAdapter(notificationListAdapter);
        this.listView.setEdgeEffectColor(
                getActivity().getResources().getColor(R.color.notification_list_overscroll_color));
        this.listView.setClickable(false);
        this.listViewSwipeToDismissListener = new ListViewSwipeToDismissListener(
                listView,
                getResources().getInteger(android.R.integer.config_shortAnimTime),
                new ListViewSwipeToDismissListener.OnListItemDismissedListener() {
                    @Override
                    public void onListItemDismissedLeft(
                            final ListView listView, final int[] reverseSortedPositions) {
                        removeNotificationAtPos(reverseSortedPositions);
                    }

                    @Override
                    public void onListItemDismissedRight(
                            final ListView listView, final int[] reverseSortedPositions) {
                        removeNotificationAtPos(reverseSortedPositions);
                    }
                }, true, true);
        this.listView.setOnTouchListener(listViewSwipeToDismissListener);
        this.listView.setOnScrollListener(this);
        this.listView.setOnItemClickListener(this);
        this.noNotificationsContainer.setOnClickListener(this);
    }

    /**
     * Clicking an ordinary notification removes it and clears it in Android before its content
     * action runs, while a calendar reminder stays listed. Swiping is switched off here and
     * switched back on in onResume.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        final GlanceNotification item =
                (GlanceNotification) this.notificationListAdapter.getItem(position);
        if (item != null) {
            if (item.getType() != GlanceNotification.Type.CALENDAR_REMINDER) {
                this.listViewSwipeToDismissListener.setEnabled(false);
                removeNotificationAtPos(new int[]{position});
            }
            item.clickContent();
        }
    }

    /**
     * Watches every event URI under CalendarContract.Events, descendants included, so calendar
     * edits refresh the reminder while the fragment is started; onStop unregisters it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.getActivity().getContentResolver().registerContentObserver(
                CalendarContract.Events.CONTENT_URI, true, calendarObserver);
    }

    /**
     * Merges the persisted dismissed reminders into the in-memory map, then either refreshes the
     * view, the next event and the notification list, or, when access is off, shows the
     * enable-access prompt. The prompt text depends on whether the device runs KitKat or later.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.d("NotificationListFragment.onResume()");
        this.removedGlanceCalendarReminders.putAll(sysPrefs.getRemovedEvents());
        this.listViewSwipeToDismissListener.setEnabled(true);
        this.shouldReEnableNotificationAccess = false;
        if (Util.isNotificationAccessEnabled(getActivity())) {
            selectView();
            if (this.userPrefs.showEvents()) {
                getUpcomingEvents();
            }
            // The results come back through onAllNotificationsLoaded, which builds only
            // notifications not seen in the previous list.
            this.notificationEventManager.getCurrentNotificationsFromAndroid(false);
        } else {
            this.shouldReEnableNotificationAccess = true;
            this.listContainer.setVisibility(View.GONE);
            this.noNotificationsContainer.setVisibility(View.VISIBLE);
            this.noNotificationsText.setText(
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                            ? R.string.notification_enable_access
                            : R.string.notifications_and_music_enable_access);
            this.noNotificationsSubText.setVisibility(View.GONE);
        }
    }

    /**
     * Persists the whole dismissed-reminder map, so reminders dismissed or replaced since the last
     * resume stay hidden after the fragment comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.sysPrefs.putRemovedEvents(removedGlanceCalendarReminders);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getActivity().getContentResolver().unregisterContentObserver(calendarObserver);
    }

    /**
     * Ongoing notifications are ignored. Non-ongoing ones also reset the non-empty timestamp. The
     * factory runs on the pool so parsing stays off the UI thread. A built notification is dropped
     * while the list is scrolling, and the posted runnable defers the adapter change to a later
     * pass of the handler's looper.
     */
    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        logger.d("NotificationListFragment.onNotificationPosted(): %s", sbn.getPackageName());
        if (!sbn.isOngoing() && isAdded()) {
            resetNonEmptyNotificationTimeout(sbn);
            new AsyncTask<Void, Void, GlanceNotification>() {
                @Override
                protected GlanceNotification doInBackground(final Void... params) {
                    Thread.currentThread().setName("NotificationListFragment.onNotificationPosted");
                    return createNotification(sbn);
                }

                @Override
                protected void onPostExecute(final GlanceNotification notification) {
                    if (notification != null && !scrolling) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                addNotification(notification);
                                postUpdatedCounts(notificationListAdapter.getCounts());
                                showNotificationListView();
                            }
                        });
                    } else {
                        logger.d(
                                "NotificationParserThread: Unable to create glance notification for: %s",
                                sbn.getPackageName());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Wraps each notification by package, id and tag and loads only identities absent from the
     * previous snapshot. Example: previous {A, B} and current {B, C} load only C; A leaving is
     * handled by onNotificationRemoved, not here.
     */
    @Override
    public void onAllNotificationsLoaded(final List<StatusBarNotification> statusBarNotifications) {
        Set<StatusBarNotificationWrapper> wrappedSbns = Sets.newHashSet();
        for (StatusBarNotification sbn : statusBarNotifications) {
            resetNonEmptyNotificationTimeout(sbn);
            wrappedSbns.add(new StatusBarNotificationWrapper(sbn));
        }
        // Sets.difference returns a live view over both sets. Neither backing set is changed
        // afterwards, because the field is given a fresh copy below, so the view load iterates on
        // a pool thread stays as it was here.
        Sets.SetView<StatusBarNotificationWrapper> difference =
                Sets.difference(wrappedSbns, prevNotificationsShowing);
        if (difference != null && !difference.isEmpty()) {
            load(difference);
        }
        prevNotificationsShowing = Sets.newHashSet(wrappedSbns);
    }

    /**
     * Each non-ongoing notification stores the current time in SystemPreferences as the last time
     * a non-empty notification was seen.
     */
    private static void resetNonEmptyNotificationTimeout(StatusBarNotification sbn) {
        if (!sbn.isOngoing()) {
            SystemPreferences.get().setLastNonEmptyNotification(System.currentTimeMillis());
        }
    }

    /**
     * Builds a GlanceNotification for each given entry on a pool thread and publishes each one
     * that is not null to the UI thread as soon as it is ready, so the list fills in item by item.
     * The isCancelled checks on both sides of the factory call stop a cancelled task from
     * publishing anything more.
     */
    public void load(final Set<StatusBarNotificationWrapper> statusBarNotifications) {
        if (isAdded()) {
            loadAllNotificationsTask = new AsyncTask<Void, GlanceNotification, Void>() {
                @Override
                protected void onPreExecute() {
                    listIsLoading = true;
                }

                @Override
                protected Void doInBackground(final Void... params) {
                    Thread.currentThread().setName("NotificationListFragment.loadAllNotificationsTask");
                    GlanceNotification notification = null;
                    for (StatusBarNotificationWrapper sbnWrapper : statusBarNotifications) {
                        if (isCancelled()) {
                            break;
                        }
                        notification = createNotification(sbnWrapper.sbn);
                        if (isCancelled()) {
                            break;
                        }
                        if (notification != null) {
                            this.publishProgress(notification);
                        }
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(final GlanceNotification... notifications) {
                    if (!isCancelled()) {
                        addNotification(notifications[0]);
                        if (notificationListAdapter.getCount() > 0) {
                            showNotificationListView();
                        }
                    }
                }

                @Override
                protected void onCancelled(final Void result) {
                    listIsLoading = false;
                }

                // The non-empty report held back during loading is sent once here; the counts are
                // posted even when nothing was added.
                @Override
                protected void onPostExecute(final Void result) {
                    listIsLoading = false;
                    if (notificationListAdapter.getCount() > 0) {
                        notificationStatusListener.notificationListEmpty(false);
                    }
                    postUpdatedCounts(notificationListAdapter.getCounts());
                }
            };

            loadAllNotificationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows the "no notifications" message only if the list holds nothing but calendar reminders.
     */
    @Override
    public void onErrorGettingNotificationList() {
        if (isNotificationListEmpty()) {
            showEmptyView();
        }
    }

    /**
     * When a calendar-app notification with the same title as a showing glance reminder arrives,
     * the reminder leaves the list and is recorded as dismissed so the next event refresh does not
     * bring it back. A notification with no content goes to the adapter's remove instead of add.
     */
    private void addNotification(GlanceNotification notification) {
        if (notification != null) {
            if (isCalendarAppNotification(notification)) {
                calendarAppNotificationsShowing.add(notification.getTitle());
                GlanceCalendarReminder calReminder =
                        notificationListAdapter.containsGlanceCalendarReminder(
                                notification.getTitle());
                if (calReminder != null) {
                    logger.d("NotificationListFragment.removeNextEventReminder: "
                            + "calendar notification (from android) with title [%s] added, "
                            + "removing glance calendar reminder with same title",
                            notification.getTitle());
                    this.glanceCalendarRemindersShowing.remove(calReminder);
                    this.saveRemovedGlanceCalendarReminder(calReminder);
                    this.notificationListAdapter.remove(calReminder);
                }
            }
            if (notification.hasContent()) {
                this.notificationListAdapter.add(notification);
            } else {
                this.notificationListAdapter.remove(notification);
            }
        }
    }

    /**
     * Any exception the factory throws is logged and turned into null, which every caller treats
     * as "nothing to show".
     */
    private GlanceNotification createNotification(final StatusBarNotification sbn) {
        GlanceNotification notification = null;
        try {
            notification = this.glanceNotificationFactory.createGlanceNotification(sbn);
        } catch (Exception e) {
            logger.d(
                    "NotificationParserThread: Unable to create glance notification for: %s",
                    e, sbn.getPackageName());
        }
        return notification;
    }

    /**
     * Looks up the entry by a key derived from the StatusBarNotification, not by object identity.
     * View selection and count updates happen only when the adapter actually held a matching
     * entry.
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        logger.d("NotificationListFragment.onNotificationRemoved(): %s", sbn.getPackageName());
        if (!sbn.isOngoing() && isAdded()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GlanceNotification notification =
                            notificationListAdapter.remove(NotificationKey.from(sbn));
                    if (notification != null) {
                        if (isCalendarAppNotification(notification)) {
                            calendarAppNotificationsShowing.remove(notification.getTitle());
                        }
                        selectView();
                        postUpdatedCounts(notificationListAdapter.getCounts());
                    }
                }
            });
        }
    }

    /**
     * Each removed item is also cleared in Android and passed to the reminder and calendar
     * bookkeeping. The empty check ignores calendar reminders, so a list left holding only a
     * reminder still reports itself as empty.
     */
    private void removeNotificationAtPos(final int[] positions) {
        for (int position : positions) {
            final GlanceNotification glanceNotification =
                    this.notificationListAdapter.removeFromPosition(position);
            notificationEventManager.clearNotificationFromAndroid(glanceNotification);
            removeNotification(glanceNotification);
        }
        if (this.isNotificationListEmpty()) {
            showEmptyNotificationListView();
        }
        postUpdatedCounts(this.notificationListAdapter.getCounts());
    }

    /**
     * The running load is cancelled first so it cannot add items after the clear. The
     * notifications are copied before the posted clear runs, and each is cleared in Android right
     * away. The listener gets empty counts at once, without waiting for the adapter clear.
     */
    public void removeAllNotifications() {
        if (this.isAdded()) {
            cancelLoadAllTask();
            final List<GlanceNotification> dismissedNotifications =
                    this.notificationListAdapter.getNotifications();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notificationListAdapter.clear();
                    showEmptyNotificationListView();
                }
            });
            for (final GlanceNotification glanceNotification : dismissedNotifications) {
                notificationEventManager.clearNotificationFromAndroid(glanceNotification);
                removeNotification(glanceNotification);
            }
            postUpdatedCounts(Collections.<String, Integer>emptyMap());
            calendarAppNotificationsShowing.clear();
        }
    }

    /**
     * Only a RUNNING task is cancelled; cancel(true) may interrupt the worker thread, and
     * doInBackground checks isCancelled around each factory call.
     */
    private void cancelLoadAllTask() {
        if (loadAllNotificationsTask != null &&
                loadAllNotificationsTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadAllNotificationsTask.cancel(true);
        }
    }

    /**
     * A dismissed calendar reminder is removed from the showing list and remembered so it stays
     * hidden. A dismissed calendar-app notification only drops its title from the tracked set.
     */
    private void removeNotification(final GlanceNotification glanceNotification) {
        if (glanceNotification != null) {
            final boolean isCalendarAppNotification =
                    PackageToolBox.isCalendarApp(glanceNotification.getNotificationPackage());
            if (!this.glanceCalendarRemindersShowing.isEmpty() &&
                    glanceNotification.getType() == GlanceNotification.Type.CALENDAR_REMINDER) {
                final GlanceCalendarReminder nextEventReminder =
                        (GlanceCalendarReminder) glanceNotification;
                glanceCalendarRemindersShowing.remove(nextEventReminder);
                saveRemovedGlanceCalendarReminder(nextEventReminder);
            } else if (isCalendarAppNotification) {
                calendarAppNotificationsShowing.remove(glanceNotification.getTitle());
            }
        }
    }

    /**
     * Stores the reminder's start time next to its id so bringBackEventIfNeeded can later tell
     * whether the event was moved.
     */
    private void saveRemovedGlanceCalendarReminder(final GlanceCalendarReminder
                                                           calendarReminder) {
        removedGlanceCalendarReminders.put(
                calendarReminder.getNotificationId(), calendarReminder.getEventBeginTime());
    }

    /**
     * ImmutableMap.copyOf gives the listener a fixed snapshot that later adapter changes do not
     * alter; it rejects null keys and values.
     */
    private void postUpdatedCounts(Map<String, Integer> counts) {
        if (notificationStatusListener != null) {
            notificationStatusListener.onNotificationCountsUpdated(ImmutableMap.copyOf(counts));
        }
    }

    /**
     * Empty means every listed item is a calendar reminder. Example: count 1 with reminder count 1
     * counts as empty, while count 2 with reminder count 1 does not.
     */
    private boolean isNotificationListEmpty() {
        return this.notificationListAdapter.getCount()
                == this.notificationListAdapter.getCalendarReminderCount();
    }

    private boolean isNotificationEmptyCheckTimeout() {
        return this.sysPrefs.isNotificationEmptinessCheckTimedOut();
    }

    /**
     * Chooses between the list and the empty state by the reminder-excluding emptiness test above.
     */
    private void selectView() {
        if (isNotificationListEmpty()) {
            showEmptyNotificationListView();
        } else {
            showNotificationListView();
        }
    }

    /**
     * Switches containers only when the list is hidden, and holds back the non-empty report while
     * a load is in progress.
     */
    private void showNotificationListView() {
        if (this.listContainer.getVisibility() == View.GONE) {
            this.listContainer.setVisibility(View.VISIBLE);
            this.noNotificationsContainer.setVisibility(View.GONE);
        }
        if (!listIsLoading) {
            this.notificationStatusListener.notificationListEmpty(false);
        }
    }

    /**
     * The list container stays visible so any calendar reminder still shows. The "none" message
     * appears only once SystemPreferences reports the emptiness check as timed out; before that
     * the empty container is hidden. The host is always told the list is empty.
     */
    private void showEmptyNotificationListView() {
        this.listContainer.setVisibility(View.VISIBLE);
        if (isNotificationEmptyCheckTimeout()) {
            showEmptyView();
        } else {
            this.noNotificationsContainer.setVisibility(View.GONE);
        }
        this.notificationStatusListener.notificationListEmpty(true);
    }

    private void showEmptyView() {
        this.noNotificationsContainer.setVisibility(View.VISIBLE);
        this.noNotificationsText.setText(R.string.notification_none);
        this.noNotificationsSubText.setVisibility(View.VISIBLE);
        this.noNotificationsSubText.setText(R.string.notification_none_subtext);
    }

    private void getUpcomingEvents() {
        new GetUpcomingEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fades whichever of the two containers is visible; nothing happens before the view exists.
     */
    public void setNotificationAlpha(final float alpha) {
        if (isAdded() && getView() != null) {
            if (this.listContainer.getVisibility() == View.VISIBLE) {
                this.listContainer.setAlpha(alpha);
            } else {
                this.noNotificationsContainer.setAlpha(alpha);
            }
        }
    }

    /**
     * Does nothing before the view exists or while the fragment is not added.
     */
    public void setEnabled(boolean enable) {
        if (isAdded() && getView() != null) {
            this.listView.setFocusable(enable);
            this.listView.setClickable(enable);
            this.listView.setEnabled(enable);
        }
    }

    /**
     * With access off, the tap opens the notification-access settings directly; otherwise a themed
     * dialog explains that notifications are not showing and opens the same settings on OK.
     */
    @Override
    public void onClick(final View view) {
        if (view.getId() == this.noNotificationsContainer.getId()) {
            if (shouldReEnableNotificationAccess) {
                startActivity(Util.makeOpenNotificationAccessSettingIntent());
            } else {
                final ContextThemeWrapper context =
                        new ContextThemeWrapper(getActivity(), R.style.Theme_GlanceDialog);
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.notification_not_showing)
                        .setMessage(R.string.notification_none_reenable)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          public void onClick(final DialogInterface dialog, final int which) {
                              startActivity(Util.makeOpenNotificationAccessSettingIntent());
                          }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Swipe-to-dismiss is off only during a touch scroll, so a vertical drag is not read as a
     * swipe. Reaching idle clears the scrolling flag and asks for the current notifications, so
     * ones skipped while scrolling can still be loaded.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        listViewSwipeToDismissListener.setEnabled(scrollState != SCROLL_STATE_TOUCH_SCROLL);
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                notificationEventManager.getCurrentNotificationsFromAndroid(false);
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Must be implemented by the hosting activity; onAttach throws otherwise.
     */
    public interface NotificationStatusListener {

        public void notificationListEmpty(boolean empty);

        public void onNotificationCountsUpdated(Map<String, Integer> notificationCountMap);
    }

    /**
     * The one-argument callback forwards with a null URI, and only a change that carries a URI
     * refreshes the upcoming event, so a change without one triggers nothing.
     */
    private final ContentObserver calendarObserver = new ContentObserver(
                                                            new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            if (uri != null) {
                getUpcomingEvents();// update events on change of event records
            }
        }
    };

    /* ********************* GlanceCalendarReminder Async Tasks **************** */

    private final class GetUpcomingEventsTask extends
                                      AsyncTask<Void, Void, EventInfo> {
        /**
         * Holds the preference value until onPreExecute converts it to milliseconds;
         * doInBackground reads only the converted value.
         */
        private long eventLookAheadPeriod;

        /**
         * Runs on the UI thread before the query. "Up to midnight" becomes the milliseconds left
         * until 23:59:59.999 today; for example at 22:00:00.000 that is 7,199,999. "All" becomes
         * ten years. Any other value is read as hours, so 3 becomes 10,800,000.
         */
        @Override
        protected void onPreExecute() {
            this.eventLookAheadPeriod =
                    NotificationListFragment.this.userPrefs.getEventLookAheadPeriod();
            if (this.eventLookAheadPeriod == SystemPreferences.SHOW_EVENTS_UP_TO_MIDNIGHT) {
                final Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 999);
                this.eventLookAheadPeriod =
                        cal.getTime().getTime() - System.currentTimeMillis();
                logger.d("NotificationListFragment.getUpcomingEvents():"
                                + " looking for upcoming events up to midnight tonight");
            } else if (this.eventLookAheadPeriod == SystemPreferences.SHOW_EVENTS_ALL) {
                logger.d("NotificationListFragment.getUpcomingEvents():"
                        + " looking for all upcoming events");
                this.eventLookAheadPeriod = 10 * GlanceApplication.Constants.ONE_YEAR_MILLIS;
            } else {
                this.eventLookAheadPeriod =
                        TimeUnit.HOURS.toMillis(this.eventLookAheadPeriod);
                logger.d("NotificationListFragment.getUpcomingEvents():"
                        + " looking for upcoming events in the next %d hours", this.eventLookAheadPeriod);
            }
        }

        /**
         * Returns null when the fragment is detached or no device calendars are found. The "now"
         * buffer preference is in minutes with a default of 5, which gives 300,000 ms.
         */
        @Override
        protected EventInfo doInBackground(final Void... params) {
            EventInfo eventInfo = null;
            Thread.currentThread().setName("NotificationListFragment.GetUpcomingEventsTask");
            if (NotificationListFragment.this.isAdded()) {
                final Collection<Pair<String, Boolean>> deviceCalendars =
                        DeviceCalendars.get(NotificationListFragment.this.getActivity());
                if (deviceCalendars.size() > 0) {
                    final long eventNowBuffer =
                            SystemPreferences.get().getLong(SystemPreferences.NEXT_EVENT_NOW_BUFFER, 5L)
                                    * DateUtils.MINUTE_IN_MILLIS;
                    eventInfo = NotificationListFragment.this.calendarDb.getNextEvent(
                            deviceCalendars, false, this.eventLookAheadPeriod, eventNowBuffer);
                } else {
                    logger.d("NotificationListFragment.getUpcomingEvents():"
                            + " cant get upcoming events as no calendars set-up on device");
                }
            }
            return eventInfo;
        }

        /**
         * A rescheduled event is first taken out of the dismissed map so it can show again. The
         * view is reselected even when there is no event, because the reminder count affects the
         * emptiness test.
         */
        @Override
        protected void onPostExecute(final EventInfo eventInfo) {
            if (NotificationListFragment.this.isAdded()) {
                if (eventInfo != null) {
                    logger.d("NotificationListFragment.getUpcomingEvents():"
                            + " showing event: %s", eventInfo);
                    this.bringBackEventIfNeeded(eventInfo,
                            NotificationListFragment.this.removedGlanceCalendarReminders);
                    this.showNextEventReminder(eventInfo);
                } else {
                    logger.d("NotificationListFragment.getUpcomingEvents(): no upcoming events");
                }
                NotificationListFragment.this.selectView();
            }
        }

        /**
         * If a calendar-app notification with the same title is already listed, all glance
         * reminders are removed and this one is marked dismissed. Otherwise it is shown only when
         * the event is happening now or next and has not been dismissed, replacing any earlier
         * reminder so one is left showing.
         */
        private void showNextEventReminder(final EventInfo upcomingEvent) {
            GlanceCalendarReminder calendarReminderNotification =
                    this.createNextEventReminder(upcomingEvent);
            if (calendarReminderNotification != null) {
                if (notificationListAdapter.containsCalendarAppReminder(
                        calendarReminderNotification.getTitle())) {
                    logger.d("NotificationListFragment.getUpcomingEvents(): "
                            + "not showing glance calendar reminder as calendar app notification exists.");
                    this.removeGlanceCalendarReminders();
                    saveRemovedGlanceCalendarReminder(calendarReminderNotification);
                } else if (upcomingEvent.isHappeningNowOrNext() &&
                        !removedGlanceCalendarReminders.containsKey(upcomingEvent.getEventId())) {
                    this.removeGlanceCalendarReminders();
                    glanceCalendarRemindersShowing.add(calendarReminderNotification);
                    notificationListAdapter.add(calendarReminderNotification);
                }
            }
        }

        /**
         * Returns null when PackageToolBox finds no default calendar intent, and callers then show
         * no reminder.
         */
        @Nullable
        public GlanceCalendarReminder createNextEventReminder(
                @Nonnull final EventInfo upcomingEvent) {
            GlanceCalendarReminder nextEventReminder;
            if (PackageToolBox.get().getDefaultCalendarIntent() == null) {
                logger.e("NotificationListFragment.createNextEventReminder():"
                        + " No calendar app found");
                nextEventReminder = null;
            } else {
                nextEventReminder =
                        new GlanceCalendarReminder(
                                NotificationListFragment.this.getActivity(), upcomingEvent);
            }
            return nextEventReminder;
        }

        /**
         * Drops the dismissed entry only when the stored start differs from the event's current
         * start. Example: event 42 dismissed at start 1000 and now starting at 2000 is shown
         * again; still starting at 1000, it stays hidden.
         */
        private void bringBackEventIfNeeded(final EventInfo eventInfo,
                                            final Map<Long, Long> removedEventReminders) {
            if (removedEventReminders.containsKey(eventInfo.getEventId())
                    && removedEventReminders.get(eventInfo.getEventId()).longValue()
                    != eventInfo.getEventBegin()) {
                removedEventReminders.remove(eventInfo.getEventId());
            }
        }

        /**
         * Holds the list's lock for the whole loop, as iterating a synchronized list requires;
         * each reminder leaves the adapter and the list together.
         */
        private void removeGlanceCalendarReminders() {
            synchronized (glanceCalendarRemindersShowing){
                Iterator<GlanceCalendarReminder> iterator = glanceCalendarRemindersShowing.iterator();
                while (iterator.hasNext()) {
                    GlanceCalendarReminder glanceCalendarReminder = iterator.next();
                    notificationListAdapter.remove(glanceCalendarReminder);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Gives a notification an identity made of package, id and tag only, so set difference in
     * onAllNotificationsLoaded matches the same notification across loads. The package must be
     * non-null, since equals and hashCode call methods on it directly.
     */
    private static final class StatusBarNotificationWrapper {

        /**
         * The wrapped notification itself, which load passes to the factory.
         */
        private StatusBarNotification sbn;

        int id;
        String tag;
        String pkg;

        private StatusBarNotificationWrapper(StatusBarNotification sbn) {
            this.sbn = sbn;
            this.id = sbn.getId();
            this.tag = sbn.getTag();
            this.pkg = sbn.getPackageName();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StatusBarNotificationWrapper that = (StatusBarNotificationWrapper) o;

            if (id != that.id) return false;
            if (!pkg.equals(that.pkg)) return false;
            if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = id;
            result = 31 * result + (tag != null ? tag.hashCode() : 0);
            result = 31 * result + pkg.hashCode();
            return result;
        }
    }
}
