package com.solmero.consia.client.events.call.capture.impl;

import android.content.Context;

import com.solmero.consia.client.utils.PhoneNumberTool;
import com.solmero.consia.data.jpa.entities.PlaceEntity;

import java.util.Collections;

/**
 * Creates the readers of the phone's logs (their constructors are package-private).
 */
public final class LogReaderFactory {

  private LogReaderFactory() {
  }

  /**
   * A reader of the whole call log: no number is blacklisted, and the events carry no place.
   */
  public static LogReader createCallLogReader(Context context) {
    return new CallLogReader(context.getContentResolver(), Collections.<String>emptyList(), 0,
        new PlaceEntity(), new PhoneNumberTool());
  }
}
