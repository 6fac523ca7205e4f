/*
 * Callbacks through which NotificationEventManager passes posted notifications, removed
 * notifications, a full active list or a list failure to its single registered listener.
 */
package com.solmero.snapdragon.glance.notifications.listener;

import android.service.notification.StatusBarNotification;

import java.util.List;

public interface NotificationEventListener {

    public void onNotificationPosted(StatusBarNotification statusBarNotification);
    
    public void onAllNotificationsLoaded(List<StatusBarNotification> list);

    public void onNotificationRemoved(StatusBarNotification statusBarNotification);
    
    public void onErrorGettingNotificationList();
}
