package com.solmero.consia.client.events.call.capture.impl;

import android.content.ContentResolver;

import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.utils.PhoneNumberTool;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.data.jpa.entities.PlaceEntity;

import java.util.List;

/**
 * Reads calls or messages of a time window from one of the phone's logs.
 */
public abstract class LogReader {
  protected final ContentResolver contentResolver;
  /** Numbers (in international form) whose events are not read. */
  protected final List<String> blackList;
  protected final int settings;
  /** The place the read events are recorded at. */
  protected final PlaceEntity place;
  protected final PhoneNumberTool phoneNumberTool;

  LogReader(ContentResolver contentResolver, List<String> blackList, int settings,
      PlaceEntity place, PhoneNumberTool phoneNumberTool) {
    this.contentResolver = contentResolver;
    this.blackList = blackList;
    this.settings = settings;
    this.place = place;
    this.phoneNumberTool = phoneNumberTool;
  }

  /**
   * @return the events after from, up to and including until, oldest first
   */
  public abstract List<SmsCallFeature> query(long from, long until) throws PersistenceException;

  /**
   * @return false for a missing, empty or blacklisted number
   */
  protected boolean isValidPhoneNumber(String contact, List<String> blackList) {
    return contact != null && !contact.isEmpty()
        && (blackList == null || !blackList.contains(contact));
  }
}
