/*
 * Relays system notification events to the shared NotificationEventManager, and runs commands that
 * arrive as broadcasts from that manager. Each posted or removed notification is handed to the
 * manager inside a try/catch, so an exception from the manager or its listener is logged instead
 * of escaping the system callback. onCreate registers a command receiver that only accepts senders
 * holding the GLANCE permission. A clear-single bundle cancels one notification by package, tag
 * and id. Otherwise a list bundle takes a snapshot of the active notifications, drops ongoing ones
 * unless asked for them, and returns the list to the manager. NotificationEventManager.init must
 * have run before onCreate, because getInstance throws otherwise.
 */
package com.solmero.snapdragon.glance.notifications.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.google.common.collect.Lists;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.util.List;

public class BasicNotificationEventService extends NotificationListenerService {

    /**
     * Intent extra keys that name each command. The extra for a command holds a Bundle whose keys
     * are in Args. Each name is the shared prefix plus a suffix, so the list command key is
     * "NOTIFICATION_EVENT_SERVICE_COMMAND_LIST".
     */
    interface Commands {


        String NOTIFICATION_EVENT_SERVICE_COMMAND = "NOTIFICATION_EVENT_SERVICE_COMMAND";

        String NOTIFICATION_EVENT_SERVICE_COMMAND_CLEAR_ALL = NOTIFICATION_EVENT_SERVICE_COMMAND
                + "_CLEAR_ALL";

        String NOTIFICATION_EVENT_SERVICE_COMMAND_LIST = NOTIFICATION_EVENT_SERVICE_COMMAND
                + "_LIST";

        String NOTIFICATION_EVENT_SERVICE_COMMAND_CLEAR_SINGLE = NOTIFICATION_EVENT_SERVICE_COMMAND
                + "_CLEAR_SINGLE";

        /**
         * Keys inside the command Bundles. RETRIEVE_ONGOING_NOTIFICATIONS belongs to the list
         * command, and the three CLEAR_SINGLE keys belong to the clear-single command.
         */
        public interface Args {

            String RETRIEVE_ONGOING_NOTIFICATIONS = "RETRIEVE_ONGOING_NOTIFICATIONS";

            String CLEAR_SINGLE_ARG_PKG = "CLEAR_SINGLE_ARG_PKG";

            String CLEAR_SINGLE_ARG_TAG = "CLEAR_SINGLE_ARG_TAG";

            String CLEAR_SINGLE_ARG_ID = "CLEAR_SINGLE_ARG_ID";
        }
    }

    private static final Logger logger = GlanceLoggerFactory.getLogger();

    /**
     * Set once in onCreate; every callback and command result goes through this manager.
     */
    private NotificationEventManager notificationEventManager;

    /**
     * Receives notification commands
     */
    private NotificationCommandReceiver notificationCommandReceiver;

    /**
     * Resolves to "com.solmero.snapdragon.glance.NOTIFICATION_EVENT_SERVICE_COMMAND_ACTION". The
     * receiver filter below and the intents built by NotificationEventManager must both use it, or
     * commands are never delivered.
     */
    public static final String NOTIFICATION_EVENT_SERVICE_COMMAND_ACTION = "com.solmero.snapdragon.glance."
            + Commands.NOTIFICATION_EVENT_SERVICE_COMMAND + "_ACTION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // keep the service running if the system kills it
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.v("BasicNotificationEventService.onCreate()");
        // getInstance throws IllegalStateException unless NotificationEventManager.init was called
        // earlier in the process, so init has to run before the system creates this service.
        notificationEventManager = NotificationEventManager.getInstance();

        notificationCommandReceiver = new NotificationCommandReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFICATION_EVENT_SERVICE_COMMAND_ACTION);
        // only senders holding the app's signature permission may send commands
        registerReceiver(notificationCommandReceiver, intentFilter,
                com.solmero.snapdragon.glance.Manifest.permission.GLANCE, null);
    }

    @Override
    public void onDestroy() {
        logger.d("BasicNotificationEventService.onDestroy()");
        super.onDestroy();

        // Pairs with the registration in onCreate. Subclasses call super.onDestroy first, so this
        // receiver is released before their own cleanup runs.
        unregisterReceiver(notificationCommandReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        logger.v(
                "BasicNotificationEventService.onNotificationPosted(): pkg [%s] tag [%s]"
                        + " id [%d]", sbn.getPackageName(), sbn.getTag(), sbn.getId());

        try {
            notificationEventManager.onNotificationPosted(sbn);
        } catch (Exception e) {
            logger.e("BasicNotificationEventService.onNotificationPosted(): Unable to get notification [%s] from Android", e,
                    sbn.getPackageName());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        logger.v(
                "BasicNotificationEventService.onNotificationRemoved(): pkg [%s] tag [%s]"
                        + " id [%d]", sbn.getPackageName(), sbn.getTag(), sbn.getId());

        // Same guard as for posted events: a failure in the manager or its listener is logged with
        // only the package name.
        try {
            notificationEventManager.onNotificationRemoved(sbn);
        } catch (Exception e) {
            logger.e("BasicNotificationEventService.onNotificationRemoved(): Unable to remove notification [%s] from Android", e,
                    sbn.getPackageName());
        }
    }

    private final class NotificationCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no extras are ignored, because every command travels as a Bundle extra.
            if (intent != null && intent.getExtras() != null) {
                // Command: clear a single notification
                Bundle clearBundle = intent
                        .getBundleExtra(Commands.NOTIFICATION_EVENT_SERVICE_COMMAND_CLEAR_SINGLE);
                // Clear-single is checked first. If an intent carries both bundles, only the clear
                // runs and no list is produced.
                if (clearBundle != null) {
                    // A missing id key reads as 0 through getInt, and a missing tag reads as null.
                    // The call cancels only the notification that matches this package, tag and
                    // id.
                    cancelNotification(
                            clearBundle.getString(Commands.Args.CLEAR_SINGLE_ARG_PKG),
                            clearBundle.getString(Commands.Args.CLEAR_SINGLE_ARG_TAG),
                            clearBundle.getInt(Commands.Args.CLEAR_SINGLE_ARG_ID));
                } else {
                    // Command: get the list of notifications from Android
                    Bundle listBundle = intent
                            .getBundleExtra(Commands.NOTIFICATION_EVENT_SERVICE_COMMAND_LIST);
                    // An intent with neither bundle falls through and does nothing.
                    if (listBundle != null) {
                        // Defaults to false, so ongoing notifications are left out unless the
                        // sender asks for them.
                        boolean retrieveOngoingNotifications = listBundle.getBoolean(
                                Commands.Args.RETRIEVE_ONGOING_NOTIFICATIONS, false);

                        try {
                            if (getActiveNotifications() != null) {
                                List<StatusBarNotification> notificationList = Lists.newArrayList();
                                for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
                                    // With the flag false, an ongoing notification is skipped and
                                    // every other one is kept. With the flag true, all active
                                    // notifications are kept.
                                    if (!retrieveOngoingNotifications
                                            && statusBarNotification.isOngoing()) {
                                        continue;
                                    }
                                    notificationList.add(statusBarNotification);
                                }
                                // An empty list is still delivered when nothing is active. Only a
                                // null result from the system counts as an error.
                                notificationEventManager.onAllNotificationsLoaded(notificationList);
                            } else {
                                notificationEventManager.onErrorGettingNotificationList();
                                logger.e("BasicNotificationEventService.CommandReceiver.onReceive(): "
                                        + "Unable to get list of notifications from Android");
                            }
                        } catch (Exception e) {
                            // Any exception while reading the active notifications is logged first
                            // and then reported through the same error callback as a null result.
                            logger.e("BasicNotificationEventService.CommandReceiver.onReceive(): "
                                    + "Unable to get list of notifications from Android", e);
                            notificationEventManager.onErrorGettingNotificationList();
                        }
                    }
                }
            }
        }
    }
}
