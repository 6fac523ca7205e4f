package com.solmero.snapdragon.glance.data.contacts;

import com.solmero.snapdragon.glance.QueryOnlyProvider;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsDbQueryTest {

  /**
   * Contacts provider stand-in: its phone lookup knows one contact, stored as "+441234567890".
   */
  public static class ContactsStandIn extends QueryOnlyProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String order) {
      // The cursor's columns are exactly the caller's projection, and RowBuilder.add by name fills
      // only columns present in it; any projected column not added, such as a photo thumbnail,
      // stays null.
      MatrixCursor cursor = new MatrixCursor(projection);
      // Matches only the stored form with the plus, so the known-number case passes only if the
      // lookup reaches the provider in that form.
      if ("+441234567890".equals(uri.getLastPathSegment())) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(PhoneLookup._ID, 7L).add(PhoneLookup.DISPLAY_NAME, "Ann");
      }
      return cursor;
    }




  }

  @Test
  public void findsAKnownNumberWithoutItsPlusAndNotAnUnknownOne() {
    // Registered before the query is created and used, so its lookups resolve to ContactsStandIn.
    Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    ContactsDbQuery query = ContactsDbQuery.createContactsDbQuery(RuntimeEnvironment.getApplication());

    // The number comes back in the form it was passed, without the plus.
    ContactInfo known = query.getContactInfo("441234567890");
    assertEquals("441234567890", known.getNumber());
    assertEquals("Ann", known.getName());
    assertEquals(7L, known.getId());
    assertNull(known.getPhotoThumbUri());

    assertNull(query.getContactInfo("449876543210"));
    assertFalse(query.checkExists("449876543210"));
  }
}
