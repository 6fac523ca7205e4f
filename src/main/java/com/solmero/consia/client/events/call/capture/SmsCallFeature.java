package com.solmero.consia.client.events.call.capture;

/**
 * One call or SMS the engine captured, as a feature for its predictions.
 */
public class SmsCallFeature {
  private final long startMsecs;
  private final long endMsecs;
  private final Long placeId;
  private final String eventType;
  private final String contact;
  private final String contactType;
  private final boolean contactKnown;

  /**
   * @param eventType an {@code AppEnums.EventType} name
   * @param contact the other party's number
   * @param contactType an {@code AppEnums.CallType} name
   * @param contactKnown whether the number has a contact name
   */
  public SmsCallFeature(long startMsecs, long endMsecs, Long placeId, String eventType,
      String contact, String contactType, boolean contactKnown) {
    this.startMsecs = startMsecs;
    this.endMsecs = endMsecs;
    this.placeId = placeId;
    this.eventType = eventType;
    this.contact = contact;
    this.contactType = contactType;
    this.contactKnown = contactKnown;
  }

  public long getStartMsecs() {
    return startMsecs;
  }

  public String getEventType() {
    return eventType;
  }

  public String getContact() {
    return contact;
  }

  public String getContactType() {
    return contactType;
  }
}
