package com.solmero.snapdragon.glance.ui.fragments.notification;

import android.service.notification.StatusBarNotification;

import com.solmero.snapdragon.glance.notifications.GlanceNotification;

import javax.annotation.concurrent.Immutable;

/**
 * A notification key can be created directly from the notification object,
 * or from a notification object together with an explicit id, tag and begin time.
 */
@Immutable
final class NotificationKey {

    private String notificationPkg;

    private long id;

    private long notificationPostTime;

    private String tag;

    /**
     * Defaults to -1, and only the calendar reminder factory sets it, so keys from the other two
     * factories all match on begin.
     */
    private long begin = -1;

    /**
     * Hidden constructor for factory methods to use
     */
    private NotificationKey() {

    }

    /**
     * Used for glance calendar reminder
     *
     * @param notification the notification to store
     * @param newId        the id to use for the key
     * @param newTag       the tag to use for the key
     * @param newBegin     the begin time to use for the key
     * @return the notification key itself.
     */
    static NotificationKey from(final GlanceNotification notification, final long newId, final
    String newTag, final long newBegin) {
        // Id, tag and begin come from the caller rather than the notification. The post time is
        // still copied, but equals ignores it.
        NotificationKey key = new NotificationKey();
        key.notificationPkg = notification.getNotificationPackage();
        key.id = newId;
        // Tag may be null. Two null tags count as equal in equals and hash to 0.
        key.tag = newTag;
        key.begin = newBegin;
        key.notificationPostTime = notification.getNotificationPostTime();

        return key;
    }

    /**
     * Create a key from a glance notification
     *
     * @param notification the notification to store
     * @return the notification key itself.
     */
    static NotificationKey from(final GlanceNotification notification) {
        NotificationKey key = new NotificationKey();
        key.notificationPkg = notification.getNotificationPackage();
        key.tag = notification.getNotificationTag();
        key.id = notification.getNotificationId();
        key.notificationPostTime = notification.getNotificationPostTime();

        return key;
    }

    /**
     * Create a key from a regular Android status bar notification
     *
     * @param notification the notification to store
     * @return the notification key itself.
     */
    public static NotificationKey from(final StatusBarNotification notification) {
        NotificationKey key = new NotificationKey();
        key.notificationPkg = notification.getPackageName();
        key.tag = notification.getTag();
        key.id = notification.getId();
        key.notificationPostTime = notification.getPostTime();

        return key;
    }

    public String getTag() {
        return tag;
    }

    public long getId() {
        return id;
    }

    long getBegin() {
        return begin;
    }

    /**
     * Post time is left out on purpose. A repost with the same package, id, tag and begin is equal
     * to the earlier key, so it replaces the earlier entry in the adapter map.
     */
    @Override
    public boolean equals(final Object o) {
        boolean ret = true;

        if (this == o) {
            ret = true;
        } else if (o == null) {
            ret = false;
        } else if (getClass() != o.getClass()) {
            ret = false;
        } else {

            NotificationKey other = (NotificationKey) o;

            if (id != other.id) {
                ret = false;
            } else if ((notificationPkg == null) ? (other.notificationPkg != null)
                    : !notificationPkg.equals(other.notificationPkg)) {
                ret = false;
            } else if ((tag == null) ? (other.tag != null) : !tag.equals(other.tag)) {
                ret = false;
            } else if (begin != other.begin) {
                ret = false;
            }
        }

        return ret;
    }

    public long getNotificationPostTime() {
        return notificationPostTime;
    }

    /**
     * Must use exactly the fields equals compares. Change both together or map lookups break.
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        // Folds the long into an int by xoring its high and low halves. For example, id 5 gives 5.
        result = (prime * result) + (int) (id ^ (id >>> 32));
        result = (prime * result) + ((notificationPkg == null) ? 0 : notificationPkg.hashCode());
        result = (prime * result) + ((tag == null) ? 0 : tag.hashCode());
        result = (prime * result) + (int) (begin ^ (begin >>> 32));

        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotificationKey{");
        sb.append("notificationPkg='").append(notificationPkg).append('\'');
        sb.append(", tag='").append(tag).append('\'');
        sb.append(", id=").append(id);
        sb.append(", begin=").append(begin);
        sb.append(", notificationPostTime=").append(notificationPostTime);
        sb.append('}');
        return sb.toString();
    }
}
