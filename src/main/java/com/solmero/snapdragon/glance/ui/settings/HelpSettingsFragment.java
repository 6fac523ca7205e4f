/*
 * Shows the help screen from prefs_help; extends PreferenceFragment directly, so no
 * UserPreferences is cached.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.solmero.snapdragon.glance.R;

public class HelpSettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_help);
    }
}
