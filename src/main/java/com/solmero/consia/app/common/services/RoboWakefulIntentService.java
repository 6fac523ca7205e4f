package com.solmero.consia.app.common.services;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * A {@link WakeLockIntentService} whose {@code @Inject} fields are filled from the application's
 * injector when it is created. Like RoboGuice's own services it is a {@link RoboContext}, the scope
 * of its context-scoped objects.
 */
public abstract class RoboWakefulIntentService extends WakeLockIntentService
    implements RoboContext {
  private final HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

  public RoboWakefulIntentService(String name) {
    super(name);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    RoboGuice.getInjector(this).injectMembers(this);
  }

  @Override
  public void onDestroy() {
    try {
      RoboGuice.destroyInjector(this);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  public Map<Key<?>, Object> getScopedObjectMap() {
    return scopedObjects;
  }
}
