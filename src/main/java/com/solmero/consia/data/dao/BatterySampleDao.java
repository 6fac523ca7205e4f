package com.solmero.consia.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Lists;
import com.solmero.consia.data.exception.PersistenceException;

import java.util.List;

/**
 * Battery samples (time, level, charging) that each prediction run stores; the battery drain
 * model learns from them.
 */
public class BatterySampleDao extends Dao {

  /** One reading of the battery. */
  public static final class Sample {
    public final long time;
    /** Charge level in percent. */
    public final int level;
    public final boolean charging;

    public Sample(long time, int level, boolean charging) {
      this.time = time;
      this.level = level;
      this.charging = charging;
    }
  }

  public BatterySampleDao(SQLiteDatabase db) {
    super(db);
  }

  public void add(Sample sample) throws PersistenceException {
    ContentValues values = new ContentValues();
    values.put("time", sample.time);
    values.put("level", sample.level);
    values.put("charging", sample.charging);
    replace("battery_sample", values);
  }

  /**
   * @return the samples taken at or after from, oldest first
   */
  public List<Sample> getSamples(long from) throws PersistenceException {
    List<Sample> samples = Lists.newArrayList();
    try {
      Cursor cursor = db.rawQuery("SELECT time, level, charging FROM battery_sample"
          + " WHERE time >= ? ORDER BY time", new String[] {String.valueOf(from)});
      try {
        while (cursor.moveToNext()) {
          samples.add(new Sample(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2) != 0));
        }
      } finally {
        cursor.close();
      }
    } catch (SQLException | IllegalStateException e) {
      throw new PersistenceException("Error reading battery samples: " + e.getMessage(), e);
    }
    return samples;
  }
}
