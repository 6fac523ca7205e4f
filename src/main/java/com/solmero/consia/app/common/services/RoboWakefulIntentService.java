package com.solmero.consia.app.common.services;

import roboguice.RoboGuice;

/**
 * A {@link WakeLockIntentService} whose {@code @Inject} fields are filled from the application's
 * injector when it is created.
 */
public abstract class RoboWakefulIntentService extends WakeLockIntentService {

  public RoboWakefulIntentService(String name) {
    super(name);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    RoboGuice.getInjector(this).injectMembers(this);
  }
}
