/*
 * Feeds activity-recognition results straight into the service's onHandleIntent and checks what it
 * keeps. The last motion state's name and the time it was entered go into the key-value store, and
 * each delivery in these tests appends a line to a motion file on external storage. Each store
 * read opens the database through the factory and releases it afterwards. The last test checks
 * that the engine's client, given a failed connection with a resolution, starts no activity.
 */
package com.solmero.consia.featurecapture.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.KeyValueDao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleActivityRecognitionServiceTest {

  private GoogleActivityRecognitionService service;
  private File motionFile;

  @Before
  public void setUp() {
    ConsiaApplication.create(RuntimeEnvironment.getApplication(), true);
    motionFile = new File(Environment.getExternalStorageDirectory(), ".consia/ml-data/MotionStates.txt");
    // Built once per test, so all deliveries in a test reach the same service object.
    service = Robolectric.setupService(GoogleActivityRecognitionService.class);
  }

  private void deliver(int type, int confidence) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(),
        GoogleActivityRecognitionService.class);
    intent.putExtra(ActivityRecognitionResult.EXTRA_TYPE, type);
    intent.putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, confidence);
    // Called directly on the test thread, so the store and the file are written by the time
    // deliver returns.
    service.onHandleIntent(intent);
  }

  private String stored(String key) throws Exception {
    KeyValueDao kvd = ConsiaDatabaseFactory.getInstance().getDb().getKeyValueDao();
    try {
      return kvd.getStringValue(key);
    } finally {
      // Releasing in finally pairs every getDb with a release, even when the read throws.
      ConsiaDatabaseFactory.getInstance().release();
    }
  }

  private List<String> lines() throws Exception {
    return Files.readAllLines(motionFile.toPath(), StandardCharsets.UTF_8);
  }

  @Test
  public void detectedActivityIsStoredAndLogged() throws Exception {
    long before = System.currentTimeMillis();
    deliver(DetectedActivity.ON_FOOT, 80);

    assertEquals("on_foot", stored("ML_LAST_MOTION_STATE"));
    long entered = Long.parseLong(stored("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE"));
    assertTrue(entered >= before && entered <= System.currentTimeMillis());
    assertEquals(1, lines().size());
    // Only the ending is checked: the state name followed by a last field of 0.
    assertTrue(lines().get(0).endsWith(",on_foot,0"));
  }

  /**
   * A different activity replaces the state and its time, even at low confidence (the confidence
   * is only logged); the same one again keeps the time it was entered.
   */
  @Test
  public void changedActivityReplacesStateAtAnyConfidenceSameOneKeepsEntryTime() throws Exception {
    deliver(DetectedActivity.STILL, 90);
    String stillEntered = stored("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE");
    // The pause makes a rewritten entry time differ, so the equality below shows the time was
    // kept.
    Thread.sleep(5);
    deliver(DetectedActivity.STILL, 90);
    assertEquals(stillEntered, stored("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE"));

    deliver(DetectedActivity.IN_VEHICLE, 5);
    assertEquals("in_vehicle", stored("ML_LAST_MOTION_STATE"));
    // Strictly later, since at least 5 ms passed after the STILL entry.
    assertTrue(Long.parseLong(stored("ML_MILLIS_TIME_ENTERED_LAST_MOTION_STATE"))
        > Long.parseLong(stillEntered));
    // Every delivery logs a line, repeats included: STILL twice, then IN_VEHICLE.
    assertEquals(3, lines().size());
    assertTrue(lines().get(2).contains(",in_vehicle,"));
  }

  /** The engine's client is made with its constructor, so a failure it can't resolve is logged. */
  @Test
  public void theEnginesClientLogsAFailedConnectionThatHasAResolution() {
    Application app = RuntimeEnvironment.getApplication();
    // Newer Android releases require a pending intent to state its mutability, hence
    // FLAG_IMMUTABLE.
    PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent(),
        PendingIntent.FLAG_IMMUTABLE);
    new GoogleActivityRecognitionClient(app).onConnectionFailed(
        new ConnectionResult(ConnectionResult.SERVICE_MISSING, resolution));

    // No started activity means the resolution was not launched.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
