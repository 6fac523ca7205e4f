package com.solmero.consia.data;

import android.content.Context;

/**
 * Hands out the one open {@link ConsiaDatabase}. Every {@link #getDb()} is paired with one
 * {@link #release()}; the database is closed when the last holder releases it.
 */
public class ConsiaDatabaseFactory {
  private static final ConsiaDatabaseFactory INSTANCE = new ConsiaDatabaseFactory();

  private Context context;
  private ConsiaDatabase db;
  private int count;

  private ConsiaDatabaseFactory() {
  }

  public static ConsiaDatabaseFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Sets the context the database is opened with (the application's, from ConsiaApplication).
   */
  public synchronized void setContext(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * @throws IllegalStateException when no context was set
   */
  public synchronized ConsiaDatabase getDb() {
    if (context == null) {
      throw new IllegalStateException("ConsiaApplication.create has not run");
    }
    if (count == 0) {
      db = new ConsiaDatabase(context);
    }
    count++;
    return db;
  }

  public synchronized void release() {
    if (count > 0 && --count == 0) {
      db.close();
      db = null;
    }
  }
}
