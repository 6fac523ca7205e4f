/*
 * Stand-in (not the real SDK) for Google Analytics v2's Tracker, with only the members the app
 * calls. A view sent is written to the log under the tag "GAV2"; nothing leaves the machine.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Records the app's screen views.
 */
public class Tracker {
  private static final String TAG = "GAV2";

  Tracker() {
  }

  public void sendView(String appScreen) {
    Log.i(TAG, "sendView: " + appScreen);
  }
}
