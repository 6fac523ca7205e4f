package com.solmero.snapdragon.glance.data.calendar;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.google.common.collect.ImmutableMap;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.util.Calendar;
import java.util.Collection;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * An adapter for a list of events from the Android calendar content provider.
 */
public class CalendarDb {

  private static final Logger logger = GlanceLoggerFactory.getLogger();

  private final CalendarDbQuery calendarDbQuery;

  public static CalendarDb open(Context context) {
    return new CalendarDb(context);
  }

  private CalendarDb(final Context context) {
    this.calendarDbQuery = CalendarDbQuery.createCalendarDbQuery(context);
  }

  /**
   * Relies on the cursor being sorted by BEGIN. Returns the first non-all-day instance that began
   * at most lookBehind ago and has not ended. Failing that, it returns the first all-day instance
   * when includeAllDayEvents is set. Returns null otherwise, or when the query failed.
   */
  @Nullable
  public EventInfo getNextEvent(Collection<Pair<String, Boolean>> calendarIdsAndVisibility,
      boolean includeAllDayEvents, long lookAhead, long lookBehind) {

    long currentTimeMillis = getCurrentTimestamp();

    Cursor eventsCursor =
        calendarDbQuery.getEvents(calendarIdsAndVisibility, includeAllDayEvents, currentTimeMillis,
            lookAhead, lookBehind);

    // The finally block closes the cursor on every return path, including the early null return.
    try {

      if (eventsCursor == null) {
        logger.e("CalendarDb.getNextEvent(): Error getting next event cursor is null.");
        return null;
      }

      // Make sure that we aren't returning an event that has already ended.

      EventInfo allDayEvent = null;
      eventsCursor.moveToFirst();
      while (!eventsCursor.isAfterLast()) {

        EventInfo eventInfo = readEventInfo(currentTimeMillis, eventsCursor);
        // Only the first all-day instance is kept and time-adjusted; later ones are ignored.
        if (eventInfo.isAllDayEvent() && includeAllDayEvents) {
          if (allDayEvent == null) {
            allDayEvent = eventInfo;
            setAllDayEventTime(currentTimeMillis, eventsCursor, eventInfo);
          }
        }

        // All-day events are always flagged. Others are flagged when their start lies within
        // [-lookBehind, lookAhead] of now.
        eventInfo.setHappeningNowOrNext(eventInfo.isAllDayEvent() ||
            (eventInfo.getTimeTilNextEvent() >= -lookBehind && eventInfo.getTimeTilNextEvent() <= lookAhead));

        // Find event with earliest start time
        if (!eventInfo.isAllDayEvent() && eventInfo.getTimeTilNextEvent() >= -lookBehind &&
            eventInfo.getEventEnd() > currentTimeMillis) {
          // Returning here means a qualifying timed event beats any all-day event seen earlier in
          // the cursor.
          return eventInfo;
        }

        logger.d("CalendarDb.getNextEvent(): Skipping over event %s start timestamp %d " +
            "Current timestamp %d", eventInfo.getEventTitle(), eventInfo.getNextEventStartTime(),
            currentTimeMillis);

        eventsCursor.moveToNext();
      }

      // No regular event qualified, so fall back to the first all-day event found.
      if (allDayEvent != null) {
        logger.d("CalendarDb.getNextEvent(): Showing an all day event because " +
            "either no regular event was found " +
            "or it's a full day later than the all-day event.");

        return allDayEvent;
      }

      logger.d("CalendarDb.getNextEvent(): No upcoming events found.");
      return null;

    } finally {
      if (eventsCursor != null) eventsCursor.close();
    }
  }

  @SuppressWarnings("unused")
  private boolean isRemovedEvents(EventInfo eventInfo, ImmutableMap<Long, Long> removedEventMap) {

    // Filter out event that has been removed or moved to a different time.
    if (removedEventMap.containsKey(eventInfo.getEventId())) {
      if (removedEventMap.get(eventInfo.getEventId()) <= 0) {
        return true;
      }
      if (eventInfo.getEventBegin() == removedEventMap.get(eventInfo.getEventId())) {
        return true;
      }

    }

    return false;
  }

  /**
   * nextEventStartTime starts equal to BEGIN. timeTilNextEvent is negative once the event has
   * started: begin 10:00, now 09:45 gives 900000.
   */
  private EventInfo readEventInfo(long timestampMillis, Cursor eventsCursor) {

    EventInfo eventInfo = new EventInfo();
    eventInfo.setEventId(eventsCursor.getLong(CalendarDbQuery.EventsQuery.EVENT_ID));
    eventInfo.setNextEventStartTime(eventsCursor.getLong(CalendarDbQuery.EventsQuery.BEGIN));
    eventInfo.setAllDayEvent(eventsCursor.getInt(CalendarDbQuery.EventsQuery.ALL_DAY) != 0);
    eventInfo.setEventTitle(eventsCursor.getString(CalendarDbQuery.EventsQuery.TITLE));
    eventInfo.setEventLocation(eventsCursor.getString(CalendarDbQuery.EventsQuery.EVENT_LOCATION));
    eventInfo.setEventBegin(eventsCursor.getLong(CalendarDbQuery.EventsQuery.BEGIN));
    eventInfo.setEventEnd(eventsCursor.getLong(CalendarDbQuery.EventsQuery.END));
    eventInfo.setColor(eventsCursor.getInt(CalendarDbQuery.EventsQuery.COLOR));
    eventInfo.setTimeTilNextEvent(eventInfo.getNextEventStartTime() - timestampMillis);

    return eventInfo;
  }

  /**
   * Moves an all-day start from 00:00 UTC to local midnight. At UTC+2 the offset is 7200000, so
   * the start becomes 22:00 UTC the day before. The change applies only when the shifted start is
   * still ahead of now and earlier than the stored start, that is, for positive offsets. Otherwise
   * both times stay as read.
   */
  private void setAllDayEventTime(long timestampMillis, Cursor eventsCursor, EventInfo eventInfo) {

    // All day events show up at midnight GMT.
    long currentTzOffset = TimeZone.getDefault().getOffset(eventInfo.getNextEventStartTime());

    // We just calculate this event in UTC so we just need to offset now with DST.
    long allDayEventStartTime = 0;
    // If the shifted end has already passed, allDayEventStartTime stays 0 and the check below
    // fails.
    if ((eventsCursor.getLong(CalendarDbQuery.EventsQuery.END) - currentTzOffset) > timestampMillis) {
      allDayEventStartTime = eventInfo.getNextEventStartTime() - currentTzOffset;
    }

    // All day events will starts at midnight.  Change time displayed to 12 am.
    if ((allDayEventStartTime - timestampMillis > 0) &&
        (allDayEventStartTime < eventInfo.getNextEventStartTime())) {
      eventInfo.setNextEventStartTime(allDayEventStartTime);
      eventInfo.setTimeTilNextEvent(eventInfo.getNextEventStartTime() - timestampMillis);
    }
  }

  /**
   * The result is epoch milliseconds; the Calendar's time zone does not change the value.
   */
  private static long getCurrentTimestamp() {

    // Event data is entered using UTC, so current timestamp must also be in UTC.
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
  }

}
