package com.solmero.snapdragon.glance.data.contacts;

import android.net.Uri;

/**
 * One phone-book entry as looked up by {@link ContactsDbQuery}: the number as it was looked up,
 * the display name (the number when the contact has none), the contact id and the photo thumbnail.
 */
public class ContactInfo {
  private final String number;
  private final String name;
  private final long id;
  private final Uri photoThumbUri;

  ContactInfo(String number, String name, long id, Uri photoThumbUri) {
    this.number = number;
    this.name = name != null ? name : number;
    this.id = id;
    this.photoThumbUri = photoThumbUri;
  }

  public String getNumber() {
    return number;
  }

  public String getName() {
    return name;
  }

  /**
   * The contacts provider's Contacts._ID.
   */
  public long getId() {
    return id;
  }

  /**
   * Null when the contact has no photo.
   */
  public Uri getPhotoThumbUri() {
    return photoThumbUri;
  }
}
