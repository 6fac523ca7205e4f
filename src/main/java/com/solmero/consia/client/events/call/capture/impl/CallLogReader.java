/*
 * Reads the device call log for a time window and turns each row into a call event. query asks the
 * provider for five columns of calls dated after from and up to until, oldest first, and returns
 * an empty list when no cursor comes back. read walks the cursor, collects the events and logs a
 * count of outgoing versus other calls. readEach converts the number to international form, keeps
 * only rows that pass isValidPhoneNumber with the blacklist, and derives each call's end time from
 * its duration.
 */
package com.solmero.consia.client.events.call.capture.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;

import com.google.common.collect.Lists;
import com.solmero.consia.AppEnums;
import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.utils.PhoneNumberTool;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.List;

public class CallLogReader extends LogReader {

  /**
   * Each index is the position of that column in fields, so reordering fields means changing these
   * constants too.
   */
  static final int numberColumn = 0;
  static final int dateColumn = 1;
  static final int typeColumn = 2;
  static final int durationColumn = 3;
  static final int nameColumn = 4;
  private static final Logger logger = LoggerFactory.getLogger();
  private static final String[] fields = {CallLog.Calls.NUMBER,
      CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION,
  CallLog.Calls.CACHED_NAME};
  /**
   * The window excludes from and includes until, so back-to-back windows such as (a,b] and (b,c]
   * never return the same call twice.
   */
  private static final String selection = CallLog.Calls.DATE + " > ?" + " AND "
      + CallLog.Calls.DATE + " <= ?";

  CallLogReader(ContentResolver contentResolver, List<String> blackList,
 int settings, PlaceEntity place,
      PhoneNumberTool phoneNumberTool) {
    super(contentResolver, blackList, settings, place, phoneNumberTool);
  }

  @Override
  public List<SmsCallFeature> query(long from, long until) throws PersistenceException {
    String[] selectionArgs = {String.valueOf(from), String.valueOf(until)};
    Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, fields,
        selection, selectionArgs,
        CallLog.Calls.DATE + " ASC");

    List<SmsCallFeature> events = Lists.newArrayList();

    // no cursor when the call log is unavailable or refused
    if (cursor != null) {
      read(cursor, events);
    }

    return events;
  }

  private void read(Cursor c, List<SmsCallFeature> events) throws PersistenceException {
    // On an empty cursor isAfterLast is already true, so the loop body never runs and both counts
    // are logged as zero.
    c.moveToFirst();

    int inCount = 0;
    int outCount = 0;

    try {
      while (!c.isAfterLast()) {
        SmsCallFeature event = readEach(c);
        if (event != null) {
          events.add(event);
          // Only outgoing calls count as sent; missed calls and the ALL fallback are counted as
          // received.
          if (AppEnums.CallType.OUTGOING.name().equals(event.getContactType())) {
            outCount++;
          } else {
            inCount++;
          }
        }
        c.moveToNext();
      }
    } finally {
      // The cursor is closed here even when readEach throws a PersistenceException part way
      // through.
      c.close();
    }
    logger.d("Call Received Count: " + inCount + ", Sent Count: " + outCount);
  }

  private SmsCallFeature readEach(Cursor cursor) throws PersistenceException {
    SmsCallFeature event = null;

    String contact = phoneNumberTool.getInternationalNumber(cursor.getString(numberColumn));

    if (isValidPhoneNumber(contact, blackList)) {

      AppEnums.CallType type = getCallType(cursor.getInt(typeColumn));
      // The provider stores duration in seconds, so a 90 s call starting at 1,000,000 ms ends at
      // 1,090,000 ms.
      long duration = cursor.getLong(durationColumn) * 1000; // seconds to msec
      long startMsecs = cursor.getLong(dateColumn);
      long endMsecs = startMsecs + duration;

      String contactName = cursor.getString(nameColumn);
      // The last argument is true only when the call log holds a cached contact name for this
      // number.
      event = new SmsCallFeature(startMsecs, endMsecs, place.getId(), AppEnums.EventType.CALL.name(), contact, type.name(), contactName != null);
    }

    return event;
  }

  private static AppEnums.CallType getCallType(int type) {
    AppEnums.CallType callType;
    switch (type) {
      case CallLog.Calls.INCOMING_TYPE:
        callType = AppEnums.CallType.INCOMING;
        break;
      case CallLog.Calls.OUTGOING_TYPE:
        callType = AppEnums.CallType.OUTGOING;
        break;
      case CallLog.Calls.MISSED_TYPE:
        callType = AppEnums.CallType.MISSED;
        break;
      default:

        // Any provider type other than incoming, outgoing or missed maps to ALL.
        callType = AppEnums.CallType.ALL;
        break;

    }
    return callType;
  }

}
