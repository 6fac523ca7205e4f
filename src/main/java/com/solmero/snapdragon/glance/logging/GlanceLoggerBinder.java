package com.solmero.snapdragon.glance.logging;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.impl.SysOutLogger;

/**
 * Used for binding a global logger. This allows the caller to provide an
 * implementation class.
 */
public final class GlanceLoggerBinder {

	/**
	 * Created eagerly during class initialization, so there is exactly one binder without any lazy
	 * locking.
	 */
	private static final GlanceLoggerBinder SINGLETON = new GlanceLoggerBinder();
	/**
	 * Stays a SysOutLogger until bindLoggerInstance is called. Loggers already handed out are not
	 * replaced.
	 */
	private Logger logger = new SysOutLogger();

	public static GlanceLoggerBinder getSingleton() {
		return SINGLETON;
	}

	/**
	 * Private constructor to prohibit instantiation of this class.
	 */
	private GlanceLoggerBinder() {
	}

	/**
	 * Set the logger instance that will be used by the binder to return
	 * Loggers.
	 */
	public synchronized void bindLoggerInstance(Logger theLogger) {
		// Synchronized with getLoggerInstance, so later readers see the newest instance. A null
		// argument is stored as is.
		this.logger = theLogger;
	}

	/**
	 * Return the current logger instance being used by the binder.
	 */
	synchronized Logger getLoggerInstance() {
		return logger;
	}
}
