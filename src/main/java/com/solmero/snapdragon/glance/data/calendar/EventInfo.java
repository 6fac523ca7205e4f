/*
 * Mutable value holder for one calendar event instance, filled through package-private setters by
 * the calendar code in this package and read through public getters. eventBegin keeps the instance
 * start from the provider, while nextEventStartTime starts equal to it and may be moved earlier
 * for all-day events. timeTilNextEvent is that start minus the current time, and it turns negative
 * once the start has passed.
 */
package com.solmero.snapdragon.glance.data.calendar;

/**
 * Information about a single event from the Android calendar content provider.
 */
public class EventInfo {

  private String eventTitle;
  private String eventLocation;
  private long eventId;
  private int color;
  private long eventBegin;
  private long eventEnd;

  /**
   * Milliseconds. For an all-day event this may be shifted by the default time zone offset toward
   * local midnight: a start at UTC midnight in a zone at +2 hours moves 7,200,000 ms earlier.
   */
  private long nextEventStartTime;
  /**
   * Signed milliseconds from the current time to nextEventStartTime, so 5,000 means five seconds
   * ahead and -5,000 means five seconds past.
   */
  private long timeTilNextEvent;

  private boolean allDayEvent;
  /**
   * Set for every all-day event, or when timeTilNextEvent lies within the look-behind and
   * look-ahead window.
   */
  private boolean happeningNowOrNext;

  EventInfo() {
    // empty constructor for making the EventInfo object mutable.
  }

  /**
   * Sets every field directly, with no checks or derived values, so the caller must keep
   * nextEventStartTime and timeTilNextEvent consistent.
   */
  EventInfo(String title, String location, long eventId, int color, long eventBegin, long eventEnd,
                   long nextEventStartTime, long timeTilNextEvent, boolean allDayEvent,
                   boolean happeningNowOrNext) {
    this.eventTitle = title;
    this.eventLocation = location;
    this.eventId = eventId;
    this.color = color;
    this.eventBegin = eventBegin;
    this.eventEnd = eventEnd;
    this.nextEventStartTime = nextEventStartTime;
    this.timeTilNextEvent = timeTilNextEvent;
    this.allDayEvent = allDayEvent;
    this.happeningNowOrNext = happeningNowOrNext;
  }

  public boolean isHappeningNowOrNext() {
    return happeningNowOrNext;
  }

  public boolean isAllDayEvent() {
    return allDayEvent;
  }

  public long getNextEventStartTime() {
    return nextEventStartTime;
  }

  public long getTimeTilNextEvent() {
    return timeTilNextEvent;
  }

  public String getEventTitle() {
    return eventTitle;
  }

  public String getEventLocation() {
    return eventLocation;
  }

  public long getEventId() {
    return eventId;
  }

  public long getEventBegin() {
    return eventBegin;
  }

  public long getEventEnd() {
    return eventEnd;
  }

  public int getColor() {
    return color;
  }

  void setEventTitle(String eventTitle) {
    this.eventTitle = eventTitle;
  }

  void setEventLocation(String eventLocation) {
    this.eventLocation = eventLocation;
  }

  void setEventId(long eventId) {
    this.eventId = eventId;
  }

  void setColor(int color) {
    this.color = color;
  }

  void setEventBegin(long eventBegin) {
    this.eventBegin = eventBegin;
  }

  void setEventEnd(long eventEnd) {
    this.eventEnd = eventEnd;
  }

  void setNextEventStartTime(long nextEventStartTime) {
    this.nextEventStartTime = nextEventStartTime;
  }

  void setTimeTilNextEvent(long timeTilNextEvent) {
    this.timeTilNextEvent = timeTilNextEvent;
  }

  void setAllDayEvent(boolean allDayEvent) {
    this.allDayEvent = allDayEvent;
  }

  void setHappeningNowOrNext(boolean happeningNowOrNext) {
    this.happeningNowOrNext = happeningNowOrNext;
  }

  @Override
  public String toString() {
    return "EventInfo{" +
        "eventTitle='" + eventTitle + '\'' +
        ", eventLocation='" + eventLocation + '\'' +
        ", eventId=" + eventId +
        ", color=" + color +
        ", eventBegin=" + eventBegin +
        ", eventEnd=" + eventEnd +
        ", nextEventStartTime=" + nextEventStartTime +
        ", timeTilNextEvent=" + timeTilNextEvent +
        ", allDayEvent=" + allDayEvent +
        ", happeningNowOrNext=" + happeningNowOrNext +
        '}';
  }
}
