/*
 * Checks the About screen's open-source button. A click, followed by draining the main looper so
 * posted work runs, shows a dialog. That dialog's content text must equal the raw open_source
 * resource as read by Util.rawResourceAsString. Its OK button must then dismiss it.
 */
package com.solmero.snapdragon.glance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AboutActivityTest {

  @Test
  public void openSourceButtonShowsTheLicences() {
    final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

    about.findViewById(R.id.about_show_open_source).performClick();
    // Runs work posted to the main looper by the click before the dialog is looked up.
    shadowOf(Looper.getMainLooper()).idle();

    // Takes the most recently shown dialog, which is the one opened by the click.
    final Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The expected text is loaded through the same Util helper, so the comparison covers the whole
    // licence text.
    assertEquals(Util.rawResourceAsString(about, R.raw.open_source),
        ((TextView) dialog.findViewById(R.id.content)).getText().toString());
    dialog.findViewById(R.id.button_ok).performClick();
    assertFalse(dialog.isShowing());
  }
}
