/*
 * Handles activity recognition intents and records the detected motion as the current state.
 * onHandleIntent takes the most probable activity and maps its type to a short name. processState
 * reads the last stored state from the key-value store, then releases the database. setMotionState
 * replaces the stored state and entry time only when the state changes, or when the new or stored
 * name is invalid. It then appends the stored state and the time spent in it to a text file. Being
 * an IntentService, it handles intents one at a time on a worker thread.
 */
package com.solmero.consia.featurecapture.motion;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.FileWriter;
import java.util.Date;

// Receives activity recognition results, logs them to file and stores the current motion state.
public class GoogleActivityRecognitionService extends IntentService {
  private static final Logger logger = LoggerFactory.getLogger();

  /**
   * Sets an identifier for the service
   */
  public GoogleActivityRecognitionService() {
      super("GoogleActivityRecognitionService");
  }

 
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    logger.d("GoogleActivityRecognitionService: onStart() called");

  }

  @Override protected void onHandleIntent(Intent intent) {
      logger.d("GoogleActivityRecognitionService: onHandleIntent");
      // If the intent contains an update
      if (ActivityRecognitionResult.hasResult(intent)) {
        // Only the most probable activity is used; the other candidates in the result are ignored.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity mostProbableActivity = result.getMostProbableActivity();
        logger.d("GoogleActivityRecognitionService: mostProbableActivity %s", mostProbableActivity);
        // Confidence is logged only and plays no part in choosing the state.
        int confidence = mostProbableActivity.getConfidence();
        logger.d("GoogleActivityRecognitionService: confidence %d", confidence);
        int activityType =  mostProbableActivity.getType();
        String message = getNameFromType(activityType); 
        processState(message);
      }
  }
      
  /**
   * Any type not listed, as well as UNKNOWN, yields "unknown".
   */
  private String getNameFromType(int activityType) {
      switch(activityType) {
          case DetectedActivity.IN_VEHICLE:
              return "in_vehicle";
          case DetectedActivity.ON_BICYCLE:
              return "on_bicycle";
          case DetectedActivity.ON_FOOT:
              return "on_foot";
          case DetectedActivity.STILL:
              return "still";
          case DetectedActivity.UNKNOWN:
              return "unknown";
          case DetectedActivity.TILTING:
              return "tilting";
      }
      return "unknown";
  }
  
  void logToFile(String mlstate, long time) {
    try {
        // The second argument opens the file in append mode, so each result adds one line.
        FileWriter fstream = new FileWriter(Environment.getExternalStorageDirectory().getPath()+"/.consia/ml-data/MotionStates.txt", true);
        //convert elapsed time to seconds
        int sec = (int) (time/1000.0);
        try {
            // Each line holds the current date, the state name and the whole seconds spent in that
            // state, separated by commas.
            fstream.write(new Date()+","+mlstate+","+sec+"\n");
        } finally {
            fstream.close();
        }
    } catch (Exception e) {
        // Failures are printed and swallowed, so a failed file write leaves the stored state
        // unchanged.
        System.out.println("Problem logging to file:"+e);
    }    
  }

  
  private void processState(String mlstate) {
    logger.d("GoogleActivityRecognitionService: MotionStateReceiver: got state: " + mlstate);

    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
        KeyValueDao kvd = db.getKeyValueDao();
        String lastMotionState = kvd.getStringValue("ML_LAST_MOTION_STATE");
        setMotionState(mlstate, kvd, lastMotionState);

    } catch(Exception e) {
        logger.e("GoogleActivityRecognitionService: error writing motion state details to stats.", e);
    } 
    
    finally {
      // Releasing in finally pairs with getDb above, even when reading or writing the store fails.
      ConsiaDatabaseFactory.getInstance().release();
    }
  }
  

    private void setMotionState(String mlstate, KeyValueDao kvd, String lastState) throws PersistenceException {
      long currentTime = System.currentTimeMillis();
        // A null state or a name of two characters or fewer is stored as "Broadcast Error", with
        // the entry time reset to now.
        if(mlstate == null || mlstate.length() <=2 ) {
            String errMsg = "Broadcast Error";
            kvd.setValue("ML_LAST_MOTION_STATE", errMsg);
            kvd.setValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE", String.valueOf(currentTime));
        }
        else if(lastState == null || lastState.length() <=2 ) {
          kvd.setValue("ML_LAST_MOTION_STATE", mlstate);
          kvd.setValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE", String.valueOf(currentTime));
        }
        else {
          // The comparison ignores case, and a repeated state keeps its original entry time, so
          // the time in state keeps growing.
          if(!mlstate.equalsIgnoreCase(lastState)) {
            kvd.setValue("ML_LAST_MOTION_STATE", mlstate);
            kvd.setValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE", String.valueOf(currentTime));
          }
        }
        //elapsed time since entering the current motion state
        long timeInState = currentTime - Long.parseLong(kvd.getStringValue("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE"));
        // The logged time is now minus the stored entry time; a state entered at 1,000,000 ms and
        // seen again at 1,300,000 ms is logged as 300 s.
        logToFile(kvd.getStringValue("ML_LAST_MOTION_STATE"), timeInState);
    }
}
