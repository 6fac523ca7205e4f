/*
 * Stand-in (not the real SDK) for Google Analytics v2's EasyTracker, with only the members the app
 * calls. Nothing leaves the machine: the tracker only logs the views it is given.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * The app's single tracker, set up from a context.
 */
public class EasyTracker {
  private static final EasyTracker INSTANCE = new EasyTracker();
  private static final Tracker TRACKER = new Tracker();

  private EasyTracker() {
  }

  public static EasyTracker getInstance() {
    return INSTANCE;
  }

  public void setContext(Context context) {
  }

  public static Tracker getTracker() {
    return TRACKER;
  }

  /**
   * Sends nothing: the views were logged when they were given.
   */
  public void dispatch() {
  }
}
