/*
 * Checks that Analytics.doAnalytics records exactly one "home" view, judged by what lands in
 * Robolectric's captured log under the GAV2 tag.
 */
package com.solmero.snapdragon.glance.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

  /**
   * As LegalsFragment.onAccept calls it: one "home" view, kept on this machine.
   */
  @Test
  public void doAnalyticsSendsHomeViewWithoutNetwork() {
    // Runs every AsyncTask inline on the calling thread, so any background part of doAnalytics is
    // finished when the call returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    new Analytics(RuntimeEnvironment.getApplication()).doAnalytics();
    // Runs callbacks posted to the main thread, such as an AsyncTask's onPostExecute, before the
    // log is read.
    ShadowLooper.idleMainLooper();

    // A count of one also rules out the view being sent twice.
    assertEquals(1, ShadowLog.getLogsForTag("GAV2").size());
    assertEquals("sendView: home", ShadowLog.getLogsForTag("GAV2").get(0).msg);
  }
}
