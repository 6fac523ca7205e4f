package com.solmero.consia.app.common.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * Starts a {@link WakeLockIntentService} under a partial wake lock, so the device stays awake from
 * the request until the service has done its work.
 */
public final class WakeLockManager {
  /** The wall-clock time the work was asked for; also marks an intent that holds the lock. */
  static final String EXTRA_START_TIME = "com.solmero.consia.WAKE_LOCK_START_TIME";
  /** A lock not released by then (a service that never ran) is dropped. */
  private static final long TIMEOUT_MILLIS = 10 * 60 * 1000L;

  private static PowerManager.WakeLock lock;

  private WakeLockManager() {
  }

  public static void startWakeLockService(Context context, Class<?> service) {
    startWakeLockService(context, service, null);
  }

  /**
   * @param extras copied into the service's intent; may be null
   */
  public static void startWakeLockService(Context context, Class<?> service, Bundle extras) {
    getLock(context).acquire(TIMEOUT_MILLIS);
    Intent intent = new Intent(context, service);
    if (extras != null) {
      intent.putExtras(extras);
    }
    intent.putExtra(EXTRA_START_TIME, System.currentTimeMillis());
    context.startService(intent);
  }

  /**
   * Releases one hold of the lock, unless its timeout has already dropped it.
   */
  static synchronized void release(Context context) {
    PowerManager.WakeLock wakeLock = getLock(context);
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  static synchronized PowerManager.WakeLock getLock(Context context) {
    if (lock == null) {
      PowerManager powerManager = (PowerManager) context.getApplicationContext()
          .getSystemService(Context.POWER_SERVICE);
      lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "consia:WakeLockManager");
      lock.setReferenceCounted(true);
    }
    return lock;
  }
}
