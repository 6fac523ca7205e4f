package com.solmero.consia.data.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.data.exception.PersistenceException;

/**
 * The engine's properties: default values from the settings file (consia_settings.xml), with user
 * values over them.
 */
public class PropertyDao extends Dao implements PropertyManager {
  private static final int DEFAULT = 0;
  private static final int USER = 1;

  public PropertyDao(SQLiteDatabase db) {
    super(db);
  }

  /**
   * @return the user value, else the default value, else null
   */
  public String getValue(String name) throws PersistenceException {
    return queryString("SELECT value FROM property WHERE name = ? ORDER BY kind DESC LIMIT 1", name);
  }

  /**
   * @return false when the property is absent
   */
  public boolean getBooleanValue(String name) throws PersistenceException {
    return Boolean.parseBoolean(getValue(name));
  }

  public void setDefaultValue(String name, String value) throws PersistenceException {
    set(name, DEFAULT, value);
  }

  public void setUserValue(String name, String value) throws PersistenceException {
    set(name, USER, value);
  }

  private void set(String name, int kind, String value) throws PersistenceException {
    ContentValues values = new ContentValues();
    values.put("name", name);
    values.put("kind", kind);
    values.put("value", value);
    replace("property", values);
  }

  @Override
  public String getStringProperty(String name) {
    try {
      return getValue(name);
    } catch (PersistenceException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * @throws NumberFormatException when the property is absent or not a number
   */
  @Override
  public long getLongProperty(String name) {
    return Long.parseLong(getStringProperty(name));
  }

  @Override
  public boolean getBooleanProperty(String name) {
    return Boolean.parseBoolean(getStringProperty(name));
  }
}
