/*
 * Represents the next calendar event as a notification entry created inside this app rather than
 * parsed from another app's post. The constructor copies the event's title, location, color and
 * formatted start time into fields once and builds a view intent for the event. getView later
 * binds those fields into a recycled row. Identity is the event id, shared by equals, hashCode and
 * getNotificationId.
 */
package com.solmero.snapdragon.glance.notifications.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.calendar.EventInfo;
import com.solmero.snapdragon.glance.notifications.GlanceNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A Glance Calendar Reminder
 */
public class GlanceCalendarReminder implements GlanceNotification {

    private final Context context;
    private final long id;
    private final EventInfo nextEventInfo;
    private final Intent launchIntent;

    private boolean hasContent;
    private String eventTitle;
    private String eventTime;
    private String eventLocation;
    private boolean showAllDayEvents;
    private int backgroundColor;

    public GlanceCalendarReminder(final Context context, final EventInfo nextEvent) {

        this.context = context;
        nextEventInfo = nextEvent;
        id = nextEvent.getEventId();

        // Left false, so setEventTime treats all-day events like timed ones and formats their
        // start time.
        showAllDayEvents = false;

        // The helper sets NEW_TASK with setFlags, and addFlags then adds NO_ANIMATION without
        // clearing it.
        launchIntent = getLaunchIntent(nextEvent.getEventId());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // Must run after showAllDayEvents is assigned, because setEventTime reads it.
        getNextEvent(nextEvent);
    }

    /**
     * Builds an ACTION_VIEW intent on the calendar Events content URI with the id appended, so id
     * 42 gives that URI followed by /42. NEW_TASK lets it start from a non-Activity context.
     */
    private static Intent getLaunchIntent(long id) {
        Intent calIntent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
        builder.appendEncodedPath(String.valueOf(id));
        calIntent.setData(builder.build());
        calIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return calIntent;
    }

    @Override
    public Type getType() {
        return Type.CALENDAR_REMINDER;
    }

    @Override
    public boolean isOngoing() {
        return true;
    }

    @Override
    public long getNotificationId() {
        return nextEventInfo.getEventId();
    }

    @Override
    public String getNotificationTag() {
        return null;
    }

    @Override
    public long getNotificationPostTime() {
        // Largest possible long, so no real post time compares above it; getWhen and getPriority
        // return the maximum of their types too.
        return Long.MAX_VALUE;
    }

    @Override
    public long getWhen() {
        return Long.MAX_VALUE;
    }

    @Override
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getNotificationPackage() {
        // Reports this app's own package, since no other app posted this entry.
        return context.getPackageName();
    }

    @Override
    public boolean hasContent() {
        return hasContent;
    }

    @Override
    public String getTitle() {
        return eventTitle;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void clickContent() {
        context.startActivity(launchIntent);
    }

    public long getEventBeginTime() {
        return nextEventInfo.getEventBegin();
    }

    @Override
    public View getView(View convertView) {
        // Inflates the row and caches its child views in the tag only for a new row. A recycled
        // row reuses its holder, so it must have been inflated by this method.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.next_event_notification, null);
            holder = new ViewHolder((TextView) convertView.findViewById(R.id.notification_title),
                    (TextView) convertView.findViewById(R.id.event_time),
                    (TextView) convertView.findViewById(R.id.event_location),
                    convertView.findViewById(R.id.event_color));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.eventTitle.setText(eventTitle);
        holder.eventTime.setText(context.getString(R.string.notification_next_event_time, eventTime));

        // The location is cleared rather than left alone, so a recycled row never shows a previous
        // event's location.
        if (!TextUtils.isEmpty(eventLocation)) {
            holder.eventLocation.setText(context.getString(R.string.notification_next_event_location, eventLocation));
        } else {
            holder.eventLocation.setText("");
        }

        // The event_color view's background must be a GradientDrawable or this cast fails; its
        // fill becomes the event's color.
        GradientDrawable drawable = (GradientDrawable) holder.notificationColor.getBackground();
        drawable.setColor(backgroundColor);

        return convertView;
    }

    private void getNextEvent(EventInfo nextEvent) {
        // An event that is neither happening now nor next leaves hasContent false and the title,
        // time and location null.
        if (nextEvent != null && nextEvent.isHappeningNowOrNext()) {
            hasContent = true;
            setEventTime(nextEvent);
            eventTitle = nextEvent.getEventTitle();
            if (!TextUtils.isEmpty(nextEvent.getEventLocation())) {
                eventLocation = nextEvent.getEventLocation();
            }
            backgroundColor = nextEvent.getColor();
        } else {
            hasContent = false;
        }
    }

    private void setEventTime(final EventInfo nextEvent) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(nextEvent.getNextEventStartTime());
        // Integer division truncates, so any gap under two ONE_MIN_MILLIS units shows the "now"
        // string; this includes a negative gap for an event that has already started.
        final int minutesTilNextEvent = (int) (nextEvent.getTimeTilNextEvent() / GlanceApplication.Constants.ONE_MIN_MILLIS);
        StringBuilder builder = new StringBuilder();
        // Taken only when showAllDayEvents is true. Then only an all-day event already due gets
        // the "today" text, and a later one leaves eventTime unset.
        if (nextEvent.isAllDayEvent() && showAllDayEvents) {
            if (nextEvent.getTimeTilNextEvent() <= 0) {
                eventTime = context.getString(R.string.notification_today);
            }
        } else {
            if (minutesTilNextEvent < 2) {
                eventTime = context.getString(R.string.notification_next_event_now);
            } else {
                if (DateFormat.is24HourFormat(context)) {
                    builder.append("HH:mm");
                } else {
                    builder.append("h:mm a");
                }
                // Produces a pattern such as "h:mm a, E MMM dd": the start time, then the short
                // weekday, short month and two-digit day.
                builder.append(", E MMM dd");
            }
        }
        // An empty builder means eventTime was already set from a string resource or left unset,
        // so nothing is formatted.
        if (builder.length() > 0) {
            final SimpleDateFormat format = new SimpleDateFormat(builder.toString());
            eventTime = format.format(calendar.getTime());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GlanceCalendarReminder that = (GlanceCalendarReminder) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits of the id into the lower ones, matching equals, which compares
        // only the id.
        return (int) (id ^ (id >>> 32));
    }

    private static final class ViewHolder {
        private final TextView eventTitle;
        private final TextView eventTime;
        private final TextView eventLocation;
        private final View notificationColor;

        private ViewHolder(TextView title, TextView time, TextView location, View notificationColor) {
            this.eventTitle = title;
            this.eventTime = time;
            this.eventLocation = location;
            this.notificationColor = notificationColor;
        }
    }
}
