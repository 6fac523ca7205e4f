package com.solmero.consia;

import android.content.Context;
import android.os.Environment;

import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.featurecapture.motion.GoogleActivityRecognitionClient;

import java.io.File;

/**
 * Starts the engine inside its host application.
 */
public final class ConsiaApplication {

  private ConsiaApplication() {
  }

  /**
   * Hands the application context to the engine's storage, creates the folder that
   * GoogleActivityRecognitionService logs motion states to, and asks Google Play services for motion
   * updates, which arrive at that service. The injector (RoboGuice, from the
   * modules in {@code R.array.roboguice_modules}) is built from the same application when a
   * service first asks for it.
   *
   * @param context any context of the host application
   * @param embedded true when the engine runs inside a host app such as this one
   */
  public static void create(Context context, boolean embedded) {
    ConsiaDatabaseFactory.getInstance().setContext(context);
    new File(Environment.getExternalStorageDirectory(), ".consia/ml-data").mkdirs();
    new GoogleActivityRecognitionClient(context).connectToMotionService();
  }
}
