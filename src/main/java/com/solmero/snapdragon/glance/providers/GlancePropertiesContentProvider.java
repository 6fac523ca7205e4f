package com.solmero.snapdragon.glance.providers;

import com.solmero.consia.app.common.remoteproperties.PropertiesContentProvider;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;

/**
 * A {@link android.content.ContentProvider} that gives access to the properties
 * in {@link SystemPreferences}.
 */
public class GlancePropertiesContentProvider extends PropertiesContentProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getValue(String key) {
    return SystemPreferences.get().getString(key, null);
  }


}
