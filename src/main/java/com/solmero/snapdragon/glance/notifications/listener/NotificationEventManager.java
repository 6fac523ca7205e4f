/*
 * Process-wide singleton between the notification service and one listener. init must be called
 * with a Context before getInstance can be used. Service callbacks arrive here and go to a
 * listener held through a WeakReference, so the manager does not keep that listener alive. Events
 * are dropped when no listener is registered or it has been collected. In the other direction, the
 * manager builds command broadcasts limited to the app's package for the service's receiver: one
 * to list the active notifications and one to clear a single notification. List results come back
 * later through onAllNotificationsLoaded or onErrorGettingNotificationList.
 */
package com.solmero.snapdragon.glance.notifications.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.solmero.snapdragon.glance.notifications.GlanceNotification;
import com.solmero.snapdragon.glance.notifications.NotificationsDataSharing;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;

import java.lang.ref.WeakReference;
import java.util.List;

public class NotificationEventManager {

    private static NotificationEventManager instance;

    /**
     * The first Context passed in is kept for the life of the singleton; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new NotificationEventManager(context);
        }
    }

    public static synchronized NotificationEventManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("NotificationEventManager: call init() first");
        }
        return instance;
    }

    private final Context context;

    /**
     * Holds only one listener at a time. Registering a listener replaces the previous one, and
     * unregistering removes whichever listener is current.
     */
    private WeakReference<NotificationEventListener> eventListenerWeakReference;

    private NotificationEventManager(Context context) {
        this.context = context;
    }

    public void unRegisterNotificationEventListener() {
        eventListenerWeakReference = null;
    }

    public void registerNotificationEventListener(NotificationEventListener eventListener) {
        eventListenerWeakReference = new WeakReference<NotificationEventListener>(
                eventListener);
    }

    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        if (statusBarNotification != null) {
            // Each non-ongoing post records the current time as the last non-empty notification,
            // even when no listener is registered.
            if (!statusBarNotification.isOngoing()) {
                SystemPreferences.get().setLastNonEmptyNotification(System.currentTimeMillis());
            }

            if (eventListenerWeakReference != null) {
                // get() returns null once the listener has been garbage-collected, and the event
                // is then dropped.
                NotificationEventListener eventListener = eventListenerWeakReference.get();                
            
                if (eventListener != null) {
                    eventListener.onNotificationPosted(statusBarNotification);
                }
            }
        }
    }
    
    public void onAllNotificationsLoaded(List<StatusBarNotification> list) {
        if (eventListenerWeakReference != null) {
            NotificationEventListener eventListener = eventListenerWeakReference.get();                

            if (eventListener != null) {
                eventListener.onAllNotificationsLoaded(list);
            }
        }
    }

    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        if (statusBarNotification != null) {
            if (eventListenerWeakReference != null) {
                NotificationEventListener eventListener = eventListenerWeakReference.get();

                if (eventListener != null) {
                    eventListener.onNotificationRemoved(statusBarNotification);
                }
            }
            // Runs after the listener is notified, and runs even when no listener is registered.
            NotificationsDataSharing.removePackage(statusBarNotification);
        }
    }

    public void onErrorGettingNotificationList() {
        if (eventListenerWeakReference != null) {
            NotificationEventListener eventListener = eventListenerWeakReference.get();                

            if (eventListener != null) {
                eventListener.onErrorGettingNotificationList();
            }
        }
    }

    /**
     * A true argument includes ongoing notifications. The reply comes back through
     * onAllNotificationsLoaded or onErrorGettingNotificationList. If the service's receiver is not
     * registered, no callback arrives at all.
     */
    public void getCurrentNotificationsFromAndroid(boolean ongoingNotifications) {
        Intent intent = new Intent(
                BasicNotificationEventService.NOTIFICATION_EVENT_SERVICE_COMMAND_ACTION);
        intent.setPackage(context.getPackageName());

        Bundle bundle = new Bundle();
        bundle.putBoolean(
                BasicNotificationEventService.Commands.Args.RETRIEVE_ONGOING_NOTIFICATIONS,
                ongoingNotifications);

        intent.putExtra(BasicNotificationEventService.Commands.NOTIFICATION_EVENT_SERVICE_COMMAND_LIST,
                bundle);

        context.sendBroadcast(intent);
    }

    public void clearNotificationFromAndroid(GlanceNotification notification) {
        // Does nothing when there is no notification to clear.
        if (context != null && notification != null) {
            Intent intent = new Intent(
                    BasicNotificationEventService.NOTIFICATION_EVENT_SERVICE_COMMAND_ACTION);
            intent.setPackage(context.getPackageName());

            Bundle bundle = new Bundle();
            bundle.putString(
                    BasicNotificationEventService.Commands.Args.CLEAR_SINGLE_ARG_PKG,
                    notification.getNotificationPackage());

            bundle.putString(
                    BasicNotificationEventService.Commands.Args.CLEAR_SINGLE_ARG_TAG,
                    notification.getNotificationTag());

            // The id is narrowed to int because the service reads it with getInt. Values outside
            // the int range would not match the system notification.
            bundle.putInt(
                    BasicNotificationEventService.Commands.Args.CLEAR_SINGLE_ARG_ID,
                    (int) notification.getNotificationId());

            intent.putExtra(BasicNotificationEventService.Commands.NOTIFICATION_EVENT_SERVICE_COMMAND_CLEAR_SINGLE,
                    bundle);
            context.sendBroadcast(intent);
        }
    }
}
