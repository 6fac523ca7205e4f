package com.solmero.consia.client.logging;

import android.util.Log;

import com.solmero.consia.logging.impl.AbstractLogger;

/**
 * Writes to Android's log under a tag. The level is read on every call, so a subclass may take it
 * from settings that change while the app runs.
 */
public class LogCatLogger extends AbstractLogger {
  private final String tag;

  /**
   * @param tag the log tag
   * @param logToFile kept for callers; this logger writes to LogCat only
   */
  public LogCatLogger(String tag, boolean logToFile) {
    this.tag = tag;
  }

  @Override
  public Level getLevel() {
    return Level.Debug;
  }

  @Override
  protected void write(Level level, String message, Throwable t) {
    switch (level) {
      case Verbose:
        Log.v(tag, message, t);
        break;
      case Debug:
        Log.d(tag, message, t);
        break;
      case Info:
        Log.i(tag, message, t);
        break;
      case Warn:
        Log.w(tag, message, t);
        break;
      default:
        Log.e(tag, message, t);
        break;
    }
  }
}
