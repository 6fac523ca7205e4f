/*
 * Each of the ten level methods calls log. log drops the message when its level is below
 * getLevel(), takes a trailing Throwable argument as the throwable when none was passed, formats
 * the message, and hands it to the subclass's write.
 */
package com.solmero.consia.logging.impl;

import java.util.Arrays;
import java.util.IllegalFormatException;

import com.solmero.consia.logging.Logger;

/**
 * Level filtering and formatting shared by the loggers; subclasses only write the line.
 */
public abstract class AbstractLogger implements Logger {

  protected abstract void write(Level level, String message, Throwable t);

  private void log(Level level, String format, Throwable t, Object... args) {
    Level current;
    try {
      // When getLevel throws, the level falls back to Info, so Verbose and Debug messages are
      // dropped.
      current = getLevel();
    } catch (RuntimeException e) {
      // The level may come from settings that are not readable yet.
      current = Level.Info;
    }
    // Levels compare by their position in the enum. For example, with the level at Warn (3), a
    // Debug message (1) is dropped. A null level lets every message through.
    if (current != null && level.ordinal() < current.ordinal()) {
      return;
    }
    // For example, in d("failed %s", "x", ex), ex becomes the throwable. It also stays among the
    // format arguments, where String.format ignores it as an extra argument.
    if (t == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
      t = (Throwable) args[args.length - 1];
    }
    write(level, format(format, args), t);
  }

  private static String format(String format, Object... args) {
    // Without arguments the text is returned unformatted, so a literal % cannot throw. A null
    // format becomes "null".
    if (args == null || args.length == 0) {
      return String.valueOf(format);
    }
    try {
      return String.format(format, args);
    } catch (IllegalFormatException e) {
      // For example, "%d" with the argument "a" gives "%d [a]" instead of an exception.
      return format + " " + Arrays.toString(args);
    }
  }

  @Override
  public void v(String format, Object... args) {
    log(Level.Verbose, format, null, args);
  }

  @Override
  public void v(String format, Throwable t, Object... args) {
    log(Level.Verbose, format, t, args);
  }

  @Override
  public void d(String format, Object... args) {
    log(Level.Debug, format, null, args);
  }

  @Override
  public void d(String format, Throwable t, Object... args) {
    log(Level.Debug, format, t, args);
  }

  @Override
  public void i(String format, Object... args) {
    log(Level.Info, format, null, args);
  }

  @Override
  public void i(String format, Throwable t, Object... args) {
    log(Level.Info, format, t, args);
  }

  @Override
  public void w(String format, Object... args) {
    log(Level.Warn, format, null, args);
  }

  @Override
  public void w(String format, Throwable t, Object... args) {
    log(Level.Warn, format, t, args);
  }

  @Override
  public void e(String format, Object... args) {
    log(Level.Error, format, null, args);
  }

  @Override
  public void e(String format, Throwable t, Object... args) {
    log(Level.Error, format, t, args);
  }
}
