package com.solmero.consia;

import android.content.Context;

import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * The default handler of uncaught exceptions. It writes the stack trace to a file under
 * {@code <filesDir>/uncaughtexceptions/}, stores the file's path under the key-value key
 * LAST_UNCAUGHT_EXCEPTION (reported on the next start), then hands on to the previous handler.
 */
public final class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
  private static final UncaughtExceptionHandler INSTANCE = new UncaughtExceptionHandler();

  private Context context;
  private Logger logger;
  private java.lang.Thread.UncaughtExceptionHandler previous;

  private UncaughtExceptionHandler() {
  }

  public static UncaughtExceptionHandler getInstance() {
    return INSTANCE;
  }

  /**
   * Installs this handler as the default. Logs nothing: the logger's settings are not ready yet.
   */
  public synchronized void init(Context context, Logger logger) {
    this.context = context.getApplicationContext();
    this.logger = logger;
    java.lang.Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
    if (current != this) {
      previous = current;
      Thread.setDefaultUncaughtExceptionHandler(this);
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    try {
      File dir = new File(context.getFilesDir(), "uncaughtexceptions");
      dir.mkdirs();
      File file = new File(dir, System.currentTimeMillis() + ".txt");
      PrintWriter writer = new PrintWriter(new FileWriter(file));
      try {
        writer.println("Thread: " + thread.getName());
        ex.printStackTrace(writer);
      } finally {
        writer.close();
      }
      ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
      try {
        db.getKeyValueDao().setValue("LAST_UNCAUGHT_EXCEPTION", file.getAbsolutePath());
      } finally {
        db.release();
      }
      logger.e("Uncaught exception in thread %s, written to %s", ex, thread.getName(), file);
    } catch (Throwable t) {
      // Nothing more can be done; the crash still goes to the previous handler.
    } finally {
      if (previous != null) {
        previous.uncaughtException(thread, ex);
      }
    }
  }
}
