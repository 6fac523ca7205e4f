/*
 * Runs CallLogReader against a call-log provider registered under the call log authority. It
 * checks that the time window reaches the provider as selection arguments, and which rows come
 * back as call features. The provider returns the same five rows for any query, so any filtering
 * seen here is the reader's own.
 */
package com.solmero.consia.client.events.call.capture.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.google.common.collect.ImmutableList;
import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.utils.PhoneNumberTool;
import com.solmero.consia.data.jpa.entities.PlaceEntity;
import com.solmero.snapdragon.glance.QueryOnlyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogReaderTest {

  /** The call log: number, date, type, duration (s), cached name. */
  public static class CallLogProvider extends QueryOnlyProvider {
    /**
     * Static because Robolectric creates the provider, so the test reads the arguments through the
     * class.
     */
    static String[] selectionArgs;


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String sortOrder) {
      selectionArgs = args;
      // The cursor takes the reader's own projection, so these rows line up only while the reader
      // asks for exactly these five columns in this order.
      MatrixCursor cursor = new MatrixCursor(projection);
      cursor.addRow(new Object[] {"+44 20 7946 0018", 1000L, CallLog.Calls.INCOMING_TYPE, 90L, "Ann"});
      cursor.addRow(new Object[] {"0044 20 7946 0019", 2000L, CallLog.Calls.OUTGOING_TYPE, 5L, null});
      cursor.addRow(new Object[] {"+44 20 7946 0020", 3000L, CallLog.Calls.MISSED_TYPE, 0L, null});
      // These are the same digits as the blacklisted number but with brackets, spaces and a dash;
      // the test expects this row to be dropped anyway.
      cursor.addRow(new Object[] {"+44 (20) 7946-0099", 4000L, CallLog.Calls.OUTGOING_TYPE, 9L, null});
      cursor.addRow(new Object[] {"-2", 5000L, CallLog.Calls.INCOMING_TYPE, 9L, null});
      return cursor;
    }




  }

  @Test
  public void readsCallsOfWindowSkippingBlacklistedAndPrivateNumbers() throws Exception {
    Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    PlaceEntity place = new PlaceEntity();
    place.setId(7L);
    ShadowLog.clear();
    CallLogReader reader = new CallLogReader(RuntimeEnvironment.getApplication().getContentResolver(),
        ImmutableList.of("+442079460099"), 0, place, new PhoneNumberTool());

    List<SmsCallFeature> calls = reader.query(500, 5000);

    assertEquals("500", CallLogProvider.selectionArgs[0]);
    assertEquals("5000", CallLogProvider.selectionArgs[1]);
    // Of the five rows, the bracketed blacklisted number and "-2" are dropped, leaving three in
    // cursor order.
    assertEquals(3, calls.size());
    assertEquals("INCOMING", calls.get(0).getContactType());
    assertEquals("OUTGOING", calls.get(1).getContactType());
    assertEquals("MISSED", calls.get(2).getContactType());
    // The received count covers the incoming and missed calls (2); the sent count covers the one
    // outgoing call kept, not the blacklisted one.
    assertTrue(ShadowLog.getLogsForTag("Consia").stream()
        .anyMatch(log -> log.msg.equals("Call Received Count: 2, Sent Count: 1")));
  }
}
