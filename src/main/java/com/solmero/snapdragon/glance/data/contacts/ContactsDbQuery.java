package com.solmero.snapdragon.glance.data.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Looks up phone numbers and contact ids in the contacts provider.
 */
public class ContactsDbQuery {

  private static final String[] LOOKUP_FIELDS = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
      PhoneLookup.PHOTO_THUMBNAIL_URI};
  private static final String[] CONTACT_FIELDS = {Contacts.DISPLAY_NAME,
      Contacts.PHOTO_THUMBNAIL_URI};
  private static final String[] PHONE_FIELDS = {Phone.NUMBER};

  private final ContentResolver contentResolver;

  private ContactsDbQuery(ContentResolver contentResolver) {
    this.contentResolver = contentResolver;
  }

  public static ContactsDbQuery createContactsDbQuery(Context context) {
    return new ContactsDbQuery(context.getContentResolver());
  }

  public boolean checkExists(String number) {
    return getContactInfo(number) != null;
  }

  /**
   * Predicted numbers come in international digits without '+', so a number not found as it is
   * is looked up again with a leading '+'.
   *
   * @return the contact, with the number as given, or null if the phone book doesn't know it
   */
  public ContactInfo getContactInfo(String number) {
    if (TextUtils.isEmpty(number)) {
      return null;
    }
    ContactInfo contactInfo = lookup(number, number);
    if (contactInfo == null && !number.startsWith("+")) {
      contactInfo = lookup(number, "+" + number);
    }
    return contactInfo;
  }

  private ContactInfo lookup(String number, String lookupNumber) {
    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(lookupNumber));
    Cursor cursor = contentResolver.query(uri, LOOKUP_FIELDS, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      return new ContactInfo(number, cursor.getString(1), cursor.getLong(0),
          toUri(cursor.getString(2)));
    } finally {
      cursor.close();
    }
  }

  /**
   * The contact chosen in the contact picker, with its first phone number.
   *
   * @return null if there is no contact with this id
   */
  public ContactInfo getDirectContactInfoByContactPickerId(long contactId) {
    Cursor cursor = contentResolver.query(ContentUris.withAppendedId(Contacts.CONTENT_URI,
        contactId), CONTACT_FIELDS, null, null, null);
    if (cursor == null) {
      return null;
    }
    try {
      if (!cursor.moveToFirst()) {
        return null;
      }
      return new ContactInfo(getFirstNumber(contactId), cursor.getString(0), contactId,
          toUri(cursor.getString(1)));
    } finally {
      cursor.close();
    }
  }

  private String getFirstNumber(long contactId) {
    return queryNumber(Phone.CONTENT_URI, Phone.CONTACT_ID + " = ?",
        new String[] {String.valueOf(contactId)});
  }

  /**
   * The number of a phone row, such as the phone picker returns.
   *
   * @return null if there is no such row
   */
  public String getNumber(Uri phoneUri) {
    return queryNumber(phoneUri, null, null);
  }

  private String queryNumber(Uri uri, String selection, String[] args) {
    Cursor cursor = contentResolver.query(uri, PHONE_FIELDS, selection, args, null);
    if (cursor == null) {
      return null;
    }
    try {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }

  private static Uri toUri(String uri) {
    return uri != null ? Uri.parse(uri) : null;
  }
}
