package com.solmero.consia.app.common.services;

import android.app.IntentService;
import android.content.Intent;

/**
 * An {@link IntentService} whose work runs under the wake lock that {@link WakeLockManager} took
 * when it started the service. The lock is released after the work, also when the work throws.
 */
public abstract class WakeLockIntentService extends IntentService {

  protected WakeLockIntentService(String name) {
    super(name);
  }

  /**
   * @param startTime the wall-clock time the work was asked for (now, when started directly)
   */
  public abstract void doWakefulWork(Intent intent, long startTime);

  @Override
  protected final void onHandleIntent(Intent intent) {
    try {
      doWakefulWork(intent,
          intent.getLongExtra(WakeLockManager.EXTRA_START_TIME, System.currentTimeMillis()));
    } finally {
      if (intent.hasExtra(WakeLockManager.EXTRA_START_TIME)) {
        WakeLockManager.release(this);
      }
    }
  }
}
