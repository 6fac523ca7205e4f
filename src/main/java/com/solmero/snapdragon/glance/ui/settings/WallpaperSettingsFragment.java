/*
 * Shows the wallpaper preferences from R.xml.prefs_wallpaper and keeps the fixed-background list's
 * summary matched to its chosen entry. While the fragment is resumed it listens for
 * shared-preference changes. When the fixed-background key changes, it refreshes the summary,
 * alerts the user if the system wallpaper was picked, and records in DataSharingPreferences
 * whether the Snapdragon background is in use.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;

/**
 * A class for managing the wallpaper settings in Glance.
 *
 */
public class WallpaperSettingsFragment extends BasePreferenceFragment implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Preferences must be added before setBackgroundSummary, which looks up the list preference.
    addPreferencesFromResource(R.xml.prefs_wallpaper);
    setBackgroundSummary();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered only between onResume and onPause, so changes made while the fragment is paused
    // are not handled here.
    getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences pref,
      final String key) {
    if (UserPreferences.BACKGROUND_FIXED.equals(key)) {
      setBackgroundSummary();
      // The string resource is the fallback if the key has no stored value.
      final String wallpaperString =
          getPreferenceManager().getSharedPreferences().getString(key,
              getActivity().getString(R.string.pref_appearance_fixed_background_default_value));

      if (UserPreferences.FixedBackgrounds.System.toString().equals(wallpaperString)) {
        showSystemWallpaperChosenAlert();
      }
      // The flag is true only when UserPreferences reports the Snapdragon background, and false
      // for any other choice.
      DataSharingPreferences.get().setValue(
          DataSharingPreferences.ENABLED_SNAPDRAGON_THEME,
          UserPreferences.FixedBackgrounds.Snapdragon.toString().equals(UserPreferences.get().getBackgroundType()));
    }
  }

  private void showSystemWallpaperChosenAlert() {
    // The alert only informs; its single OK button just closes it.
    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.app_name)
        .setMessage(R.string.prefs_sys_wallpaper_chosen)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
          }
        }).show();
  }

  private void setBackgroundSummary() {
    final ListPreference pref =
        (ListPreference) findPreference(UserPreferences.BACKGROUND_FIXED);
    // The stored value is expected to match one of the list's entry values; findIndexOfValue maps
    // it to the position of the matching label.
    final int index = pref.findIndexOfValue(pref.getValue());

    pref.setSummary(pref.getEntries()[index].toString());
  }
}
