package com.solmero.snapdragon.glance.ui.fragments.notification;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.snapdragon.glance.notifications.GlanceNotification;
import com.solmero.snapdragon.glance.notifications.custom.GlanceCalendarReminder;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The notification list adapter simply acts as a data model adapter view for our
 * sorted data set of {@link NotificationKey} data.
 *
 */
class NotificationListAdapter extends BaseAdapter {
    /**
     * Comparator for items inside of the notification list.
     */
    private final Comparator<GlanceNotification> COMPARATOR = new Comparator<GlanceNotification>() {
        // Calendar reminders go first. Other notifications are ordered by priority, highest first,
        // then by when, newest first. For example, priority 2 comes before priority 1, and with
        // equal priority, when 2000 comes before when 1000.
        @Override
        public int compare(final GlanceNotification left, final GlanceNotification right) {
            int result = 0;

            if (left.getType() == GlanceNotification.Type.CALENDAR_REMINDER) {
                if (right.getType() != GlanceNotification.Type.CALENDAR_REMINDER) {
                    result--;
                }
            } else if (right.getType() == GlanceNotification.Type.CALENDAR_REMINDER) {
                result++;
            } else {
                result = left.getPriority() - right.getPriority();

                if (result == 0) {
                    final long leftWhen = left.getWhen();
                    final long rightWhen = right.getWhen();
                    // Compared explicitly because a difference of two longs cannot be cast to int
                    // without possibly losing its sign.
                    result = (leftWhen < rightWhen) ? -1 : ((leftWhen == rightWhen) ? 0 : 1);
                }

                // Return -1*(other comparison) for true reverse sort, we also only
                // do this for notifications (not calendar reminders)
                result *= -1;
            }

            return result;
        }
    };

    /**
     * A HashBiMap is a HashMap that allows keys and values to be arranged
     * bidirectionally.  This means that it is able to do lookups of the
     * opposite mapping.
     */
    private final BiMap<NotificationKey, GlanceNotification> notificationMap = HashBiMap.create();

    /**
     * A lock guarding the notification map and list.
     */
    private final Object lock = new Object();

    /**
     * The sorted list of notifications.
     */
    private final List<GlanceNotification> notificationList = Lists.newArrayList();

    /**
     * Both collections are cleared under the same lock so the list never holds items the map no
     * longer has.
     */
    public void clear() {
        synchronized (lock) {
            notificationMap.clear();
            notificationList.clear();
        }

        notifyDataSetChanged();
    }


    /**
     * Add an item to our map and list.
     *
     * @param key          the key to add it under
     * @param notification the notification itself
     */
    public void add(final NotificationKey key, final GlanceNotification notification) {
        if ((key != null) && (notification != null)) {
            synchronized (lock) {
                // An entry under an equal key is dropped first, so the new notification takes its
                // place.
                if (notificationMap.containsKey(key)) {
                    notificationMap.remove(key);
                }

                notificationMap.put(key, notification);
            }

            // The list is only rebuilt here from the map. It must be sorted before
            // notifyDataSetChanged so the view reads the new order.
            sort();

            notifyDataSetChanged();
        }
    }

    /**
     * Remove an item from the list
     *
     * @param key the key to remove
     * @return the removed item.
     */
    @Nullable
    public synchronized GlanceNotification remove(final NotificationKey key) {
        boolean needsToSort = false;

        GlanceNotification notification = null;

        synchronized (lock) {
            // A key that is not present leaves everything unchanged, returns null, and skips the
            // re-sort and redraw.
            if (notificationMap.containsKey(key)) {
                notification = notificationMap.remove(key);
                needsToSort = true;
            }
        }

        if (needsToSort) {
            sort();

            notifyDataSetChanged();
        }

        return notification;
    }

    /**
     * Convenient wrapper function that creates a NotificationKey for us from the notification;
     * calendar reminders are keyed by their id and event begin time.
     *
     * @param notification the notification to add
     */
    public void add(final GlanceNotification notification) {
        NotificationKey key;

        // Reminders are keyed by id with a null tag and the event begin time. Two reminders with
        // the same id but different begin times are therefore kept as separate entries.
        if (notification instanceof GlanceCalendarReminder) {

            final GlanceCalendarReminder calendarReminder = (GlanceCalendarReminder) notification;

            key = NotificationKey.from(
                    calendarReminder,
                    calendarReminder.getNotificationId(),
                    null,
                    calendarReminder.getEventBeginTime()
            );

        } else {
            key = NotificationKey.from(notification);
        }

        add(key, notification);
    }

    /**
     * Convenience wrapper function to remove a regular notification without
     * requiring a notification key to do so.
     *
     * @param notification the notification to remove from the list
     * @return the removed notification
     */
    @Nullable
    public GlanceNotification remove(final GlanceNotification notification) {
        GlanceNotification removedNotification = null;

        BiMap<GlanceNotification, NotificationKey> inverse;

        synchronized (lock) {
            // The inverse is a live view backed by the same map, not a copy.
            inverse = notificationMap.inverse();
        }

        if (inverse != null) {
            // A notification that is not in the map gives a null key, so the remove call below
            // returns null.
            NotificationKey key = inverse.get(notification);
            removedNotification = remove(key);
        }

        return removedNotification;
    }

    /**
     * Remove a notification from a specific location in the list.
     *
     * @param location the location in the list to look up.
     * @return the removed notification.
     */
    @Nullable
    public GlanceNotification removeFromPosition(final int location) {
        // Location indexes the sorted list. A position outside it makes ArrayList.get throw
        // IndexOutOfBoundsException.
        final NotificationKey key = getKeyAt(location);
        return remove(key);
    }

    public int getCalendarReminderCount() {
        int count = 0;

        Collection<GlanceNotification> notifications;

        synchronized (lock) {
            notifications = notificationMap.values();
        }

        for (GlanceNotification notification : notifications) {
            if (notification.getType() == GlanceNotification.Type.CALENDAR_REMINDER) {
                count++;
            }
        }

        return count;
    }

    public Map<String, Integer> getCounts() {
        return ImmutableMap.copyOf(generateCounts());
    }

    public boolean containsCalendarAppReminder(final String title) {
        Collection<GlanceNotification> items;

        synchronized (lock) {
            items = notificationMap.values();
        }

        boolean contains = false;

        for (GlanceNotification item : items) {
            // Matches only regular notifications from a calendar app package whose title equals
            // the given one exactly. Glance reminders are excluded here.
            if ((GlanceNotification.Type.CALENDAR_REMINDER != item.getType()) && (PackageToolBox
                    .isCalendarApp(item.getNotificationPackage()) && item.getTitle().equals
                    (title))) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    @Nullable
    public GlanceCalendarReminder containsGlanceCalendarReminder(final String title) {
        Collection<GlanceNotification> items;

        synchronized (lock) {
            items = notificationMap.values();
        }

        GlanceCalendarReminder reminder = null;

        for (GlanceNotification item : items) {
            // Returns the first Glance reminder whose title matches exactly, or null if there is
            // none.
            if ((GlanceNotification.Type.CALENDAR_REMINDER == item.getType()) && (item.getTitle().equals(title))) {
                reminder = (GlanceCalendarReminder) item;
                break;
            }
        }

        return reminder;
    }

    /**
     * Generate the notification counts for all packages currently being held by this adapter.
     *
     * @return a map of notification counts by package name
     */
    private Map<String, Integer> generateCounts() {
        final Map<String, Integer> counts = Maps.newHashMap();

        Collection<GlanceNotification> items;

        synchronized (lock) {
            items = notificationMap.values();
        }

        // Sums counts per package and ignores zero or negative counts. For example, items of one
        // package with counts 2 and 3 give 5.
        for (final GlanceNotification item : items) {
            try {
                final int count = item.getCount();

                if (count > 0) {

                    final Integer pCount = counts.get(item.getNotificationPackage());

                    if (pCount != null) {
                        counts.put(item.getNotificationPackage(), pCount + count);
                    } else {
                        counts.put(item.getNotificationPackage(), count);
                    }
                }
            } catch (final Exception e) {
                // Notifications that fail to report a count are skipped.
            }
        }

        return counts;
    }

    /**
     * Get the key associated with this location in the list.
     *
     * @param location the location in the list to read from
     * @return the notification key wherever we are.
     */
    private NotificationKey getKeyAt(final int location) {
        NotificationKey key = null;
        final GlanceNotification notification = notificationList.get(location);

        if (notification != null) {
            BiMap<GlanceNotification, NotificationKey> inverse = notificationMap.inverse();

            if (inverse != null) {
                key = inverse.get(notification);
            }
        }

        return key;
    }

    /**
     * Rebuilds the whole list from the map on every change. Adapter positions always refer to this
     * sorted order.
     */
    private void sort() {
        synchronized (lock) {
            notificationList.clear();
            notificationList.addAll(notificationMap.values());
            Collections.sort(notificationList, COMPARATOR);
        }
    }

    public List<GlanceNotification> getNotifications() {
        // Returns a copy, so callers cannot alter the adapter's list.
        return ImmutableList.copyOf(notificationList);
    }

    @Override
    public long getItemId(final int location) {
        return notificationList.get(location).hashCode();
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public Object getItem(final int location) {
        return notificationList.get(location);
    }

    @Override
    public int getViewTypeCount() {
        // Each notification type has its own view type, so recycled views are only handed back to
        // items of the same type.
        return GlanceNotification.Type.values().length;
    }

    @Override
    public int getItemViewType(final int location) {
        // The enum ordinal keeps the view type between 0 and getViewTypeCount() - 1, as
        // BaseAdapter requires.
        return notificationList.get(location).getType().ordinal();
    }

    @Override
    public View getView(final int location, final View convertView, final ViewGroup parent) {
        return notificationList.get(location).getView(convertView);
    }

}
