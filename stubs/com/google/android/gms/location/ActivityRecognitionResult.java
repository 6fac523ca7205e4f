/*
 * Stand-in (not the real SDK) for Google Play services' ActivityRecognitionResult, with only the
 * members the app calls. The result travels in the intent as two int extras, EXTRA_TYPE (a
 * DetectedActivity type) and EXTRA_CONFIDENCE (0-100), so that whoever delivers a detected activity
 * (a test, or `am startservice --ei`) reaches the receiving service's code.
 */
package com.google.android.gms.location;

import android.content.Intent;

/**
 * The result of one activity detection, as delivered to the requesting PendingIntent.
 */
public class ActivityRecognitionResult {
  public static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
  public static final String EXTRA_CONFIDENCE =
      "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

  private final DetectedActivity mostProbableActivity;

  private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
    this.mostProbableActivity = mostProbableActivity;
  }

  /**
   * True when the intent carries a detected activity.
   */
  public static boolean hasResult(Intent intent) {
    return intent != null && intent.hasExtra(EXTRA_TYPE) && intent.hasExtra(EXTRA_CONFIDENCE);
  }

  /**
   * The result the intent carries, or null when it carries none.
   */
  public static ActivityRecognitionResult extractResult(Intent intent) {
    if (!hasResult(intent)) {
      return null;
    }
    return new ActivityRecognitionResult(new DetectedActivity(
        intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
        intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
  }

  public DetectedActivity getMostProbableActivity() {
    return mostProbableActivity;
  }
}
