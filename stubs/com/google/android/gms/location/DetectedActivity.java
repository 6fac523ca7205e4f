/*
 * Stand-in (not the real SDK) for Google Play services' DetectedActivity, with only the members
 * the app calls.
 */
package com.google.android.gms.location;

/**
 * A detected activity type and the confidence (0-100) that the user is doing it.
 */
public class DetectedActivity {
  public static final int IN_VEHICLE = 0;
  public static final int ON_BICYCLE = 1;
  public static final int ON_FOOT = 2;
  public static final int STILL = 3;
  public static final int UNKNOWN = 4;
  public static final int TILTING = 5;

  private final int type;
  private final int confidence;

  DetectedActivity(int type, int confidence) {
    this.type = type;
    this.confidence = confidence;
  }

  public int getType() {
    return type;
  }

  public int getConfidence() {
    return confidence;
  }

  @Override
  public String toString() {
    return "DetectedActivity [type=" + type + ", confidence=" + confidence + "]";
  }
}
