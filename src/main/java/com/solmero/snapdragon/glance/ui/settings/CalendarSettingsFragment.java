/*
 * Shows the calendar settings from prefs_calendar and keeps the events look-ahead list summary
 * showing its chosen entry.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.os.Bundle;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.preferences.UserPreferences;

public class CalendarSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_calendar);

        setDefaultChangeListener(findPreference(UserPreferences.EVENTS_LOOK_AHEAD));
    }
}
