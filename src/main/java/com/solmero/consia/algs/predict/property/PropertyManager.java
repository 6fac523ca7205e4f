package com.solmero.consia.algs.predict.property;

/**
 * Typed read of the engine's properties (the settings file's defaults, with user values over them).
 */
public interface PropertyManager {

  long getLongProperty(String name);

  String getStringProperty(String name);

  boolean getBooleanProperty(String name);
}
