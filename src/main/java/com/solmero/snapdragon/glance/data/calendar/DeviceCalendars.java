/*
 * Lists every calendar on the device that has SYNC_EVENTS set to 1, as pairs of calendar id string
 * and visibility flag, in the shape CalendarDbQuery.getEvents expects. A VISIBLE value of 1 maps
 * to true and any other value to false. A null cursor yields an empty list, and the cursor is
 * closed even if reading throws.
 */
package com.solmero.snapdragon.glance.data.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Pair;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * A utility making it easy to get calendar ids and visibility.
 */
public class DeviceCalendars {

  private DeviceCalendars() {
  }

  public static Collection<Pair<String, Boolean>> get(Context context) {

    Collection<Pair<String, Boolean>> calendarIds = Lists.newArrayList();

    Cursor cursor = null;
    try {
      cursor =
          context.getContentResolver().query(
              CalendarContract.Calendars.CONTENT_URI,
              new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.VISIBLE},
              CalendarContract.Calendars.SYNC_EVENTS + "=1", null, null);

      if (cursor != null) {
        while (cursor.moveToNext()) {
          calendarIds.add(new Pair<String, Boolean>(cursor.getString(0),
              cursor.getInt(1) == 1));
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return calendarIds;
  }

}
