package com.solmero.snapdragon.glance.logging;

import com.solmero.consia.logging.Logger;

/**
 * Utility class for retrieving Loggers.
 */
public final class GlanceLoggerFactory {
	private GlanceLoggerFactory() {
	}

	/**
	 * Return the Logger instance being used by the binder.
	 */
	public static Logger getLogger() {
		// Returns the instance bound at call time. Callers that cache it in a static field do not
		// follow later rebinds.
		return GlanceLoggerBinder.getSingleton().getLoggerInstance();
	}
}
