package com.solmero.consia.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solmero.consia.data.exception.PersistenceException;

/**
 * Reads and writes of single string values, with SQL errors turned into
 * {@link PersistenceException}.
 */
abstract class Dao {
  protected final SQLiteDatabase db;

  Dao(SQLiteDatabase db) {
    this.db = db;
  }

  /**
   * @return the first column of the first row, or null when there is none
   */
  protected String queryString(String sql, String... args) throws PersistenceException {
    try {
      Cursor cursor = db.rawQuery(sql, args);
      try {
        return cursor.moveToFirst() ? cursor.getString(0) : null;
      } finally {
        cursor.close();
      }
    } catch (SQLException | IllegalStateException e) {
      throw new PersistenceException("Error reading " + args[0] + ": " + e.getMessage(), e);
    }
  }

  protected void replace(String table, ContentValues values) throws PersistenceException {
    try {
      db.replaceOrThrow(table, null, values);
    } catch (SQLException | IllegalStateException e) {
      throw new PersistenceException("Error writing " + values + ": " + e.getMessage(), e);
    }
  }
}
