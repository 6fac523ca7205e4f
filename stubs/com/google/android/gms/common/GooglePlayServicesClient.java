/*
 * Stand-in (not the real SDK) for Google Play services' pre-5.0 GooglePlayServicesClient interface
 * and its callback interfaces, with only the members the app calls.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client of Google Play services: connect, then make requests once onConnected is called.
 */
public interface GooglePlayServicesClient {

  void connect();

  void disconnect();

  boolean isConnected();

  /**
   * Told when the client has connected or lost its connection.
   */
  interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onDisconnected();
  }

  /**
   * Told when a connection attempt fails.
   */
  interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }
}
