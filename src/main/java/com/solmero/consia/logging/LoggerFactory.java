/*
 * Returns one shared LogCatLogger, created with "Consia" and false when the class loads, to every
 * caller.
 */
package com.solmero.consia.logging;

import com.solmero.consia.client.logging.LogCatLogger;

/**
 * Hands out the engine's logger.
 */
public final class LoggerFactory {
  private static final Logger LOGGER = new LogCatLogger("Consia", false);

  private LoggerFactory() {
  }

  public static Logger getLogger() {
    return LOGGER;
  }
}
