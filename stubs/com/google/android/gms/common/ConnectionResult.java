/*
 * Stand-in (not the real SDK) for Google Play services' pre-5.0 ConnectionResult, with only the
 * members the app calls. The real library is not served by any registry in this old form.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * The outcome of a connection attempt to Google Play services.
 */
public class ConnectionResult {
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;

  private final int statusCode;
  private final PendingIntent resolution;

  public ConnectionResult(int statusCode, PendingIntent resolution) {
    this.statusCode = statusCode;
    this.resolution = resolution;
  }

  /**
   * True when an activity can be started to resolve the error.
   */
  public boolean hasResolution() {
    return resolution != null;
  }

  public int getErrorCode() {
    return statusCode;
  }

  /**
   * Starts the resolution's activity; the result comes back to the activity's onActivityResult.
   */
  public void startResolutionForResult(Activity activity, int requestCode)
      throws IntentSender.SendIntentException {
    if (hasResolution()) {
      activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
  }
}
