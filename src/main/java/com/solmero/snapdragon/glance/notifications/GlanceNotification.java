package com.solmero.snapdragon.glance.notifications;

import android.view.View;

/**
 * Common interface to work with notifications.
 */
public interface GlanceNotification {
    /**
     * BasicNotification returns BASIC from getType, and GenericNotification inherits it. Callers
     * can switch on this value instead of checking concrete classes.
     */
    enum Type {BASIC, CALENDAR_REMINDER }

    /**
     * Get the package name that generated this notification.
     *
     * @return a {@link String} representing a package name
     */
    public String getNotificationPackage();

    /**
     * Get the time for this notification.
     *
     * @return UTC time in milliseconds.
     */
    public long getNotificationPostTime();

    /**
     * Get the ID for this notification.
     *
     * @return a long representing the ID of the notification
     */
    public long getNotificationId();

    /**
     * Get the tag associated with this notification.
     *
     * @return a {@link String} representing the tag of the notification
     */
    public String getNotificationTag();

    /**
     * Indicate whether or not this notification is ongoing. Ongoing
     * notifications generally are generated when another application is
     * performing a task (for instance playing music or downloading a file).
     * Non-ongoing notifications generally represent some new information, like
     * a new message, a reminder to start an alarm etc.
     *
     * @return true if this notification is ongoing, false otherwise.
     */
    public boolean isOngoing();

    /**
     * Get the title associated with this notification (the main text shown).
     *
     * @return a {@link String} representing the title of the notification
     */
    public String getTitle();

    /**
     * Indicate whether or not this notification has content. This is *not* the
     * same as saying "ongoing" vs "not ongoing". For instance, an ongoing
     * notification can still have content, like an "alarm going off".
     * <p/>
     * Note that notifications that do not have content are still rendered by
     * Glance using a generic notification (using the application icon as the
     * generic icon).
     * <p/>
     * <b>NOTE</b> The notification parsing depends on the android version that
     * we are running on and the theme. So Glance may do its best <i>but</i>
     * there may be some cases where the notification has content and if we
     * can't parse it properly we'll fall back to showing just the application
     * icon for this notification (i.e. the generic case).
     *
     * @return true if this notification has some content, false if the content
     *         could not be parsed properly.
     */
    public boolean hasContent();

    /**
     * @return an integer value representing the notification priority.
     * 0 is the default priority.
     * PRIORITY_MIN is -2, the lowest priority.
     * PRIORITY_MAX is 2, the highest priority.
     */
    int getPriority();

    /**
     * @return the timestamp set on this notification ({@code Notification.when}).
     */
    long getWhen();

    /**
     * Get the android view that represents this notification.
     *
     * @param recycle an old view (if any) to recycle.
     * @return a {@link android.view.View} representing this object.
     */
    View getView(View recycle);

    /**
     * @return the type of this notification.
     */
    Type getType();

    /**
     * Click on a notification.
     */
    public void clickContent();

    /**
     * @return Count shown with the notification
     */
    int getCount();
}
