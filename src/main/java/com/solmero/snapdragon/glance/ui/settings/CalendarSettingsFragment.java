package com.solmero.snapdragon.glance.ui.settings;

import android.os.Bundle;

import com.solmero.snapdragon.glance.R;

public class CalendarSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_calendar);

        // Keeps the look-ahead list's summary in step with the chosen entry.
        setDefaultChangeListener(findPreference("EVENTS_LOOK_AHEAD"));
    }
}
