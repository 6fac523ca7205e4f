package com.solmero.consia.data;

import com.solmero.consia.data.exception.PersistenceException;

/**
 * A store of string values by key.
 */
public interface KeyValueInterface {

  /**
   * @return the stored value, or null when the key was never stored
   */
  String getStringValue(String key) throws PersistenceException;

  void setValue(String key, String value) throws PersistenceException;
}
