package com.solmero.consia.logging.impl;

/**
 * Writes to System.out, for use before a platform logger is bound.
 */
public class SysOutLogger extends AbstractLogger {

  @Override
  public Level getLevel() {
    return Level.Debug;
  }

  @Override
  protected void write(Level level, String message, Throwable t) {
    System.out.println(level + ": " + message);
    if (t != null) {
      t.printStackTrace(System.out);
    }
  }
}
