/*
 * Shows the settings header list from R.xml.settings, with an action-bar up button that behaves
 * like Back. The developer-options header is dropped unless debug or verbose mode is on. The
 * feedback and about headers add a feedback dialog or a share action on top of the normal header
 * handling. Only fragments named in that same header file may be loaded.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.Util;
import com.solmero.snapdragon.glance.util.feedback.FeedBackDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
  
  private static final Logger logger = GlanceLoggerFactory.getLogger();

  /**
   * Removes the developer-options header from the list in place when neither debug nor verbose
   * mode is enabled.
   */
  private static void updateHeaderList(List<Header> target) {
    for (int i = 0; i < target.size(); i++) {
      Header header = target.get(i);
      if (header.id == R.id.settings_dev_options) {
        if (!Util.isDebugOrVerboseEnabled()) {
          target.remove(i);
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setHomeButtonEnabled(true);
    getActionBar().setDisplayShowCustomEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    if (item.getItemId() == android.R.id.home) {
      // A full down and up pair for the Back key makes the up arrow act exactly like pressing
      // Back.
      dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onBuildHeaders(List<Header> target) {
    loadHeadersFromResource(R.xml.settings, target);
    // Filtering runs after loading, so the header shown depends on the debug state each time the
    // headers are built.
    updateHeaderList(target);
  }

  @Override
  public void onHeaderClick(Header header, int position) {
    // Default header handling runs first; the feedback and about headers then add their own
    // action.
    super.onHeaderClick(header, position);
    if (header.id == R.id.settings_menu_feedback) {
      FeedBackDialog.create(this).show();
    }
    if (header.id == R.id.settings_menu_about) {
      Util.shareApp(this);
    }
  }
  @Override
  public boolean isValidFragment(String fragmentName){
     // any fragment named in the headers may be loaded
    if (fragmentName == null) {
      return false;
    }
    // Headers are reloaded unfiltered on each check, so every fragment in the XML passes,
    // including developer options even when its header is hidden.
    List<Header> headers = new ArrayList<Header>();
    loadHeadersFromResource(R.xml.settings, headers);
    for (Header header : headers) {
      if (fragmentName.equals(header.fragment)) {
        return true;
      }
    }
    return false;
  }
}
