/*
 * Stand-in (not the real SDK) for Google Play services' pre-5.0 ActivityRecognitionClient, with
 * only the members the app calls. Without Google Play services a connection attempt fails with
 * ConnectionResult.SERVICE_MISSING and no updates are ever delivered.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Requests activity recognition updates, delivered to a PendingIntent.
 */
public class ActivityRecognitionClient implements GooglePlayServicesClient {

  private final Context context;
  private final ConnectionCallbacks callbacks;
  private final OnConnectionFailedListener failedListener;
  private boolean connected;

  public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks,
      OnConnectionFailedListener failedListener) {
    this.context = context;
    this.callbacks = callbacks;
    this.failedListener = failedListener;
  }

  /**
   * Connects when the services are available (then onConnected is called), else reports the
   * failure to the listener.
   */
  @Override
  public void connect() {
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (status == ConnectionResult.SUCCESS) {
      connected = true;
      callbacks.onConnected(null);
    } else {
      failedListener.onConnectionFailed(new ConnectionResult(status, null));
    }
  }

  @Override
  public void disconnect() {
    connected = false;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  /**
   * Nothing detects activities here, so nothing is ever sent to the intent.
   */
  public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
  }

  public void removeActivityUpdates(PendingIntent callbackIntent) {
  }
}
