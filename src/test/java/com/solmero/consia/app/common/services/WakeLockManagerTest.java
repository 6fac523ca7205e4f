/*
 * Drives a wake-lock intent service under Robolectric. Starting it through WakeLockManager queues
 * a service intent, and running that intent calls doWakefulWork with the caller's extras and a
 * start time while the process-wide lock is held. The test expects the lock to be free once the
 * work finishes, still held after a failing run while another start is pending, and free again
 * once that start runs.
 */
package com.solmero.consia.app.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WakeLockManagerTest {

  /**
   * Results go into static fields because Robolectric builds a new service for each intent, and
   * the test reads them after handleIntent returns.
   */
  public static class Work extends WakeLockIntentService {
    static Intent intent;
    static long startTime;
    static boolean held;

    public Work() {
      super("Work");
    }

    @Override
    public void doWakefulWork(Intent intent, long startTime) {
      Work.intent = intent;
      Work.startTime = startTime;
      // Sampled during the work, so it shows the lock is held while the work runs, not just when
      // it starts.
      held = WakeLockManager.getLock(this).isHeld();
      if (intent.getBooleanExtra("fail", false)) {
        throw new IllegalStateException("work failed");
      }
    }
  }

  @Test
  public void serviceGetsExtrasAndStartTimeUnderLockReleasedAfterWork() {
    Application app = RuntimeEnvironment.getApplication();
    // The lock is shared by the process: drop holds that earlier tests' services left.
    while (WakeLockManager.getLock(app).isHeld()) {
      WakeLockManager.getLock(app).release();
    }
    long before = System.currentTimeMillis();
    Bundle extras = new Bundle();
    extras.putBoolean(Intent.ACTION_POWER_CONNECTED, true);
    WakeLockManager.startWakeLockService(app, Work.class, extras);
    Robolectric.buildIntentService(Work.class, shadowOf(app).getNextStartedService())
        .create().handleIntent();
    assertTrue(Work.intent.getBooleanExtra(Intent.ACTION_POWER_CONNECTED, false));
    // The start time must fall between the moment before starting and now.
    assertTrue(Work.startTime >= before && Work.startTime <= System.currentTimeMillis());
    assertTrue(Work.held);
    assertFalse(WakeLockManager.getLock(app).isHeld());

    extras.putBoolean("fail", true);
    WakeLockManager.startWakeLockService(app, Work.class, extras);
    // A null bundle must still start Work, as the component name read later shows.
    WakeLockManager.startWakeLockService(app, Work.class, null);
    Intent failing = shadowOf(app).getNextStartedService();
    assertThrows(IllegalStateException.class,
        () -> Robolectric.buildIntentService(Work.class, failing).create().handleIntent());
    assertTrue(WakeLockManager.getLock(app).isHeld());
    Robolectric.buildIntentService(Work.class, shadowOf(app).getNextStartedService())
        .create().handleIntent();
    assertEquals(Work.class.getName(), Work.intent.getComponent().getClassName());
    assertFalse(WakeLockManager.getLock(app).isHeld());
  }
}
