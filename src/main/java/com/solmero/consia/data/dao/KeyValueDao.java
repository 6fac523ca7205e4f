package com.solmero.consia.data.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableMap;
import com.solmero.consia.data.KeyValueInterface;
import com.solmero.consia.data.exception.PersistenceException;

import java.util.Map;

/**
 * The engine's key-value store (stats and states such as VALID_CHIPSET).
 */
public class KeyValueDao extends Dao implements KeyValueInterface {
  /** What {@link #getValue(String)} gives for a key never stored. */
  private static final Map<String, String> DEFAULTS = ImmutableMap.of("VALID_CHIPSET", "not_set");

  public KeyValueDao(SQLiteDatabase db) {
    super(db);
  }

  /**
   * @return the stored value, else the key's default ("not_set" for VALID_CHIPSET), else null
   */
  public String getValue(String key) throws PersistenceException {
    String value = getStringValue(key);
    return value != null ? value : DEFAULTS.get(key);
  }

  @Override
  public String getStringValue(String key) throws PersistenceException {
    return queryString("SELECT value FROM key_value WHERE key = ?", key);
  }

  @Override
  public void setValue(String key, String value) throws PersistenceException {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value);
    replace("key_value", values);
  }
}
