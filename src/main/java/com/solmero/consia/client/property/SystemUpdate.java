package com.solmero.consia.client.property;

import android.content.Context;

import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.dao.PropertyDao;

/**
 * Loads the engine's settings into its stores.
 */
public interface SystemUpdate {

  /**
   * Reads the settings file consia_settings.xml (assets) and saves its properties as defaults.
   */
  void parseSettingsFileAndSave(Context context, PropertyDao propertyDao,
      EventBlacklistDao eventBlacklistDao) throws Exception;
}
