/*
 * Stand-in (not the real SDK) for Google Play services' GooglePlayServicesUtil, with only the
 * members the app calls. It answers as on a device without Google Play services.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability checks for Google Play services.
 */
public final class GooglePlayServicesUtil {

  private GooglePlayServicesUtil() {
  }

  /**
   * Always ConnectionResult.SERVICE_MISSING: this machine has no Google Play services.
   */
  public static int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SERVICE_MISSING;
  }

  /**
   * The name of a ConnectionResult code.
   */
  public static String getErrorString(int errorCode) {
    switch (errorCode) {
      case ConnectionResult.SUCCESS:
        return "SUCCESS";
      case ConnectionResult.SERVICE_MISSING:
        return "SERVICE_MISSING";
      default:
        return "UNKNOWN_ERROR_CODE";
    }
  }
}
