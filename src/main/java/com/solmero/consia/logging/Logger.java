package com.solmero.consia.logging;

/**
 * The engine's logging interface. Each level takes a format and its arguments, or a format, a
 * throwable and the arguments; a format that does not fit its arguments is logged as it stands.
 */
public interface Logger {

  /** Levels from the most to the least verbose; a logger writes its own level and those after it. */
  enum Level {
    Verbose, Debug, Info, Warn, Error
  }

  Level getLevel();

  void v(String format, Object... args);

  void v(String format, Throwable t, Object... args);

  void d(String format, Object... args);

  void d(String format, Throwable t, Object... args);

  void i(String format, Object... args);

  void i(String format, Throwable t, Object... args);

  void w(String format, Object... args);

  void w(String format, Throwable t, Object... args);

  void e(String format, Object... args);

  void e(String format, Throwable t, Object... args);
}
