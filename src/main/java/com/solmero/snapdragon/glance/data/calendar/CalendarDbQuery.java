/*
 * Builds and runs content provider queries against the Android calendar. getEvents returns a
 * cursor of event instances in a time window around a given moment, with columns in the order that
 * EventsQuery names, and getEarliestReminderOfEvent reads the largest reminder lead time of one
 * event. The cursor from getEvents is handed to the caller, who must close it, while
 * getEarliestReminderOfEvent closes its own. Both use the Context stored at creation.
 */
package com.solmero.snapdragon.glance.data.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Pair;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * A factory for getting events from the Android calendar content provider.
 */
public class CalendarDbQuery {

  private static final Logger logger = GlanceLoggerFactory.getLogger();

  private final Context context;

  public static CalendarDbQuery createCalendarDbQuery(Context context) {
    return new CalendarDbQuery(context);
  }

  private CalendarDbQuery(final Context context) {
    this.context = context;
  }

  /**
   * Column indices into the getEvents projection, which must stay in step with the order of the
   * projection array in that query.
   */
  public interface EventsQuery {
    int EVENT_ID = 0;
    int BEGIN = 1;
    int END = 2;
    int TITLE = 3;
    int EVENT_LOCATION = 4;
    int ALL_DAY = 5;
    int COLOR = 6;
  }

  /**
   * Returns null if the query throws, so callers check for null and close the cursor themselves.
   */
  @Nullable
  public Cursor getEvents(Collection<Pair<String, Boolean>> calendarIdsAndVisibility,
      boolean includeAllDayEvents, long currentTimeMillis, long lookAhead, long lookBehind) {

    // Hidden calendars are dropped. If none remain, no calendar id filter is added and the
    // selection args are null, and the visible!=0 filter leaves out the hidden calendars.
    Collection<String> includedCalendarIds = Lists.newArrayList();
    for (Pair<String, Boolean> calendarIdAndVisibilityPair : calendarIdsAndVisibility) {
      if (calendarIdAndVisibilityPair.second) {
        includedCalendarIds.add(calendarIdAndVisibilityPair.first);
      } else {
        logger.i("Invisible calendar %s", calendarIdAndVisibilityPair.first);
      }
    }

    // Only visible calendars are queried; without all-day events allDay=0 is added.
    String calendarVisibilityExpression = includeAllDayEvents ? "visible!=0" : "visible!=0 AND allDay=0";
    String allCalendarsQueryString = generateSelectStmt(includedCalendarIds);
    // Null rather than an empty array when no ids remain, matching the empty filter from
    // generateSelectStmt, so the number of ? marks always equals the number of arguments.
    String[] calendarIdList = includedCalendarIds.size() == 0 ? null :
        includedCalendarIds.toArray(new String[includedCalendarIds.size()]);
    Cursor eventsCursor = null;

    try {

      // The Instances URI takes the window start and end as path segments. With currentTimeMillis
      // 1,000,000, lookBehind 60,000 and lookAhead 3,600,000, it covers 940,000 to 4,600,000. Rows
      // are sorted by BEGIN ascending, which lets a caller take the first qualifying row as the
      // earliest.
      eventsCursor = context.getContentResolver().query(
          CalendarContract.Instances.CONTENT_URI.buildUpon()
              .appendPath(Long.toString(currentTimeMillis - lookBehind))
              .appendPath(Long.toString(currentTimeMillis + lookAhead)).build(),
          new String[] {CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN,
              CalendarContract.Instances.END, CalendarContract.Instances.TITLE,
              CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.ALL_DAY,
              CalendarContract.Instances.DISPLAY_COLOR},
          calendarVisibilityExpression + " AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS +
              "!=2 AND IFNULL(eventStatus,0)!=2" + allCalendarsQueryString,
          calendarIdList, CalendarContract.Instances.BEGIN

      );
    } catch (Exception e) {
      // Any failure is logged and not rethrown, and eventsCursor stays null.
      logger.e("CalendarDbQuery.getEvents(): Error querying calendar db", e);
    }

    return eventsCursor;
  }

  /**
   * Rows come back with the largest MINUTES first, so the first row holds the longest lead time,
   * and index 1 is MINUTES in this projection. Returns 0 when the event has no reminders.
   */
  int getEarliestReminderOfEvent(long eventId) {

    Cursor reminderCursor =
        context.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
          // Projection columns to return
          new String[] {CalendarContract.Reminders.METHOD, CalendarContract.Reminders.MINUTES},
          // Reminders of the given event, largest lead time first
          CalendarContract.Reminders.EVENT_ID + " = ?", new String[] {Long.toString(eventId)},
          CalendarContract.Reminders.MINUTES + " desc");
    reminderCursor.moveToFirst();

    int earliestReminder = 0;
    if (!reminderCursor.isAfterLast()) {
      earliestReminder = reminderCursor.getInt(1);
    }
    reminderCursor.close();

    return earliestReminder;
  }

  /**
   * Builds one CALENDAR_ID=? per id, joined by OR. Two ids give " AND (CALENDAR_ID=? OR
   * CALENDAR_ID=?)", and no ids give an empty string, so no calendar filter is added.
   */
  private static String generateSelectStmt(Collection<String> calendarIds) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < calendarIds.size(); i++) {
      if (i != 0) {
        sb.append(" OR ");
      }
      sb.append(CalendarContract.Instances.CALENDAR_ID);
      sb.append("=?");
    }
    String selectStmt = sb.toString();

    return Strings.isNullOrEmpty(selectStmt) ? "" : " AND (" + selectStmt + ")";
  }
}
