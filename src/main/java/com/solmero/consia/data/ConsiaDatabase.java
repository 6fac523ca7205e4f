/*
 * Opens the SQLite file and hands out DAOs that all share the one writable handle. The constructor
 * is package-private, so ConsiaDatabaseFactory creates the instance. It keeps the count of
 * holders, and release and close both go through it.
 */
package com.solmero.consia.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solmero.consia.data.dao.BatterySampleDao;
import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.dao.KeyValueDao;
import com.solmero.consia.data.dao.PropertyDao;

/**
 * The engine's SQLite database. Get it from {@link ConsiaDatabaseFactory} and release it when done.
 */
public class ConsiaDatabase {
  private static final String NAME = "consia.db";
  private static final int VERSION = 1;

  private final SQLiteOpenHelper helper;
  private final SQLiteDatabase db;

  ConsiaDatabase(Context context) {
    // onCreate runs only when the file does not exist yet, and creates all three tables in one
    // pass.
    helper = new SQLiteOpenHelper(context, NAME, null, VERSION) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE key_value (key TEXT PRIMARY KEY, value TEXT)");
        // kind 0 holds the settings file's default, kind 1 the user's value over it.
        db.execSQL("CREATE TABLE property (name TEXT, kind INTEGER, value TEXT,"
            + " PRIMARY KEY (name, kind))");
        // The time column is the primary key, so a second sample at the same millisecond replaces
        // the first through BatterySampleDao's replace.
        db.execSQL("CREATE TABLE battery_sample (time INTEGER PRIMARY KEY, level INTEGER,"
            + " charging INTEGER)");
      }

      // onUpgrade is called only when VERSION is higher than the version stored in an existing
      // file. While VERSION stays 1, the schema of an existing file never changes.
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    // The file is opened in the constructor, so the factory's getDb carries the cost of creating
    // the schema and any failure to open.
    db = helper.getWritableDatabase();
  }

  /**
   * Each call returns a new DAO object over the same handle, so DAOs from one instance share a
   * connection.
   */
  public KeyValueDao getKeyValueDao() {
    return new KeyValueDao(db);
  }

  public PropertyDao getPropertyDao() {
    return new PropertyDao(db);
  }

  public BatterySampleDao getBatterySampleDao() {
    return new BatterySampleDao(db);
  }

  /**
   * Unlike the other DAOs, this one gets no database handle.
   */
  public EventBlacklistDao getEventBlacklistDao() {
    return new EventBlacklistDao();
  }

  /**
   * Same as {@link ConsiaDatabaseFactory#release()}.
   */
  public void release() {
    // Releasing lowers the factory's shared count, and close runs only when that count reaches
    // zero.
    ConsiaDatabaseFactory.getInstance().release();
  }

  void close() {
    helper.close();
  }
}
