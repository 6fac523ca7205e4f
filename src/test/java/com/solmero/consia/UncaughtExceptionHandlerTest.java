/*
 * Checks the crash path end to end under Robolectric. A thread's uncaught exception is first
 * passed on to the previously installed default handler. It is then written to a file under the
 * app's files directory, and that file's path is stored under LAST_UNCAUGHT_EXCEPTION in the
 * key-value store. A later start-up handling posts a notification whose intent opens that file,
 * and empties the key. The previous default handler is saved per test instance and put back after
 * each test.
 */
package com.solmero.consia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.common.io.Files;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.impl.SysOutLogger;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.util.GlanceDebug;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UncaughtExceptionHandlerTest {
  /**
   * Captured when the test instance is built, before the test installs its recording handler, so
   * restoreHandler puts back whatever was there beforehand.
   */
  private final Thread.UncaughtExceptionHandler original =
      Thread.getDefaultUncaughtExceptionHandler();

  @After
  public void restoreHandler() {
    Thread.setDefaultUncaughtExceptionHandler(original);
  }

  @Test
  public void crashLeavesFileAndKeyThatNextStartReportsAndClears() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AtomicReference<Throwable> handedOn = new AtomicReference<>();
    // Set before init so the crash handler installed there has this recorder to pass the crash on
    // to; the assertSame below checks that the same exception arrived.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
    UncaughtExceptionHandler.getInstance().init(app, new SysOutLogger());
    ConsiaApplication.create(app, true);

    RuntimeException crash = new RuntimeException("boom");
    Thread thread = new Thread(() -> {
      throw crash;
    });
    thread.start();
    // join waits until the thread has died and the handlers have run, so the checks that follow
    // see the file and the stored key.
    thread.join();

    assertSame(crash, handedOn.get());
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    String path = db.getKeyValueDao().getStringValue("LAST_UNCAUGHT_EXCEPTION");
    db.release();
    File file = new File(path);
    assertTrue(file.getParentFile().equals(new File(app.getFilesDir(), "uncaughtexceptions")));
    assertTrue(Files.asCharSource(file, StandardCharsets.UTF_8).read().contains("boom"));

    // The start-up report is shown at debug level, which the app's logger reads from LOG_LEVEL.
    SystemPreferences.init(app);
    SystemPreferences.get().setValue("LOG_LEVEL", "Debug");
    GlanceDebug.handleGlanceApplicationStartup(app);
    NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(Uri.parse("file://" + path),
        shadowOf(notification.contentIntent).getSavedIntent().getData());
    db = ConsiaDatabaseFactory.getInstance().getDb();
    // After the report the key holds an empty string rather than being removed, which is what this
    // check expects.
    assertEquals("", db.getKeyValueDao().getStringValue("LAST_UNCAUGHT_EXCEPTION"));
    db.release();
  }
}
