package com.solmero.consia.featurecapture.motion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class GoogleActivityRecognitionClient extends
FragmentActivity implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener {
  
  private static final Logger logger = LoggerFactory.getLogger();
  // Constants that define the activity detection interval
  public static final int MILLISECONDS_PER_SECOND = 1000;
  /**
   * 10 minutes, the detection interval passed to requestActivityUpdates.
   */
  private int getLogIntervalMillis() {
    return 10 * 60 * MILLISECONDS_PER_SECOND;
  }

  // A request to connect to Location Services
  private ActivityRecognitionClient mActivityRecognitionClient;
  
  // A pending intent's return code
  private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

  // Representation of an intent that can be handed off to other activities
  private PendingIntent mActivityRecognitionPendingIntent;
  
  // Flag that indicates if a request is underway.
  private boolean mInProgress;
  
  /**
   * Connecting is asynchronous, so the desired action is stored here and carried out in
   * onConnected.
   */
  public enum REQUEST_TYPE {START, STOP}
  
  private REQUEST_TYPE mRequestType;

  Context mContext;

  
 public GoogleActivityRecognitionClient(Context ctx) {
   mContext = ctx;
 }
  
 /**
  * Must run before startUpdates or stopUpdates, which use the client created here. A null context
  * leaves the client unset and only clears the progress flag.
  */
 public void connectToMotionService() {
   if (mContext == null) {
     logger.d("GoogleActivityRecognitionClient: context is null");
     mInProgress = false;
     return;
   }
            // The client is what makes the requests to the API and relays responses.
            mActivityRecognitionClient = new ActivityRecognitionClient(mContext, this, this);
            /*
           * Create the PendingIntent that Location Services uses
           * to send activity recognition updates back to this app.
           */
            Intent intent = new Intent(mContext, GoogleActivityRecognitionService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
            // so removeActivityUpdates in STOP matches what START registered.
            mActivityRecognitionPendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            logger.d("GoogleActivityRecognitionClient: connected to service");
            
           // Start updates
            startUpdates();
 }
  
 /**
 * Request activity recognition updates based on the current
 * detection interval.
 *
 */
  public void startUpdates() {
     
      // Set before the availability and progress checks, so a call made while a connection is
      // pending still changes which action onConnected performs.
      mRequestType = REQUEST_TYPE.START;

      /*
       * Test for Google Play services after setting the request type.
       */
      if (!servicesConnected()) {
          return;
      }
      // If a request is not already underway
      if (!mInProgress) {
          logger.d("GoogleActivityRecognitionClient: startUpdates");
          // Indicate that a request is in progress
          mInProgress = true;
          // Request a connection to Location Services
          mActivityRecognitionClient.connect();
      }
  }
  
 
  @Override
  public void onConnected(Bundle bundle) {
      logger.d("GoogleActivityRecognitionClient: mRequestType: %s", mRequestType);
      switch (mRequestType) {
          case START :
              /*
               * Request activity recognition updates using the
               * preset detection interval and PendingIntent.
               */
              mActivityRecognitionClient.requestActivityUpdates(
              getLogIntervalMillis(),
                      mActivityRecognitionPendingIntent);

              logger.d("GoogleActivityRecognitionClient:Registered intent: %s", mActivityRecognitionPendingIntent.toString());
              break;
          case STOP :
              mActivityRecognitionClient.removeActivityUpdates(
                      mActivityRecognitionPendingIntent);

              logger.d("GoogleActivityRecognitionClient:Unregistered intent: %s", mActivityRecognitionPendingIntent);
              break;
          default :
          // A request type that doesn't match a known case is logged as an error, with an
          // exception so the log entry carries a stack trace.
          logger.e("GoogleActivityRecognitionClient: problem: ",
                  new Exception("Unknown request type in onConnected()."));
          break;
      }
      // Disconnect the client
      mInProgress = false;
      // Each request is one connect, act, disconnect cycle; the flag is cleared first so the next
      // start or stop can connect again.
      mActivityRecognitionClient.disconnect();
  }
  
  @Override
  public void onDisconnected() {
      // Turn off the request flag
      logger.d("GoogleActivityRecognitionClient: Disconnected");
      // With the client cleared, connectToMotionService must run again before the next start or
      // stop.
      mInProgress = false;
      // Delete the client 
      mActivityRecognitionClient = null;
  }
  
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
      // Turn off the request flag
      logger.d("GoogleActivityRecognitionClient: Connection failed");
      mInProgress = false;
      /*
       * If the error has a resolution, start a Google Play services
       * activity to resolve it. Only an activity the system started (one with a base context) can
       * start it; a client made with the constructor logs the error instead.
       */
      if (connectionResult.hasResolution() && getBaseContext() != null) {
          try {
              // This activity receives the resolution result with request code
              // CONNECTION_FAILURE_RESOLUTION_REQUEST.
              connectionResult.startResolutionForResult(
                      this,
                      CONNECTION_FAILURE_RESOLUTION_REQUEST);
          } catch (IntentSender.SendIntentException e) {
              // Log the error
            logger.e("GoogleActivityRecognitionClient: Google Play services exception:", e);
          }
      // If no resolution is available or it can't be started, log the error
      } else {
          // Get the error code
          int errorCode = connectionResult.getErrorCode();
          String errorString = GooglePlayServicesUtil.getErrorString(errorCode);
          logger.e("GoogleActivityRecognitionClient: Google Play services is not available: %s", errorString);
      }
  }
  

  /*
   * Request removal of activity recognition updates.
   */
  public void stopUpdates() {
      // As in startUpdates, the type is set even when unavailable or already in progress.
      mRequestType = REQUEST_TYPE.STOP;
      // Test for Google Play services
      if (servicesConnected()) {
          // If a request isn't already underway
          if (!mInProgress) {
              // Set the request-in-progress flag
              mInProgress = true;
              // Request a connection to Location Services
              mActivityRecognitionClient.connect();
          }
      }
  }
  
  /*
   * Check that Google Play services is available.
   */
  private boolean servicesConnected() {
      // Check that Google Play services is available
      int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
      // If Google Play services is available
      if (ConnectionResult.SUCCESS == resultCode) {
        return true;
      // Google Play services was not available for some reason
      } else {
        logger.d("GoogleActivityRecognitionClient: Google Play services is not available.");
        String errorString = GooglePlayServicesUtil.getErrorString(resultCode);
        logger.e("GoogleActivityRecognitionClient: Google Play services is not available: %s", errorString);
        
          return false;
      }
  }
}
