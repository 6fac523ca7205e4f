/*
 * Stand-in (not the real SDK) for Google Analytics v2's GoogleAnalytics, with only the members the
 * app calls.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Global Analytics settings.
 */
public class GoogleAnalytics {
  private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

  private GoogleAnalytics() {
  }

  public static GoogleAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  public void setDebug(boolean debug) {
  }
}
