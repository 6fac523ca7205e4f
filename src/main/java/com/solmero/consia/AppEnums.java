package com.solmero.consia;

/**
 * Enumerations shared by the engine's event capture.
 */
public final class AppEnums {

  private AppEnums() {
  }

  /** The direction of a call, as the call log records it. */
  public enum CallType {
    INCOMING, OUTGOING, MISSED, ALL
  }

  /** The kind of a captured event. */
  public enum EventType {
    CALL, SMS
  }
}
