/*
 * General settings screen: the weather units and launch-when lists get summaries from the base
 * listener, and stored changes are handled while the screen is resumed. A change to
 * show-when-power-pressed is copied into DataSharingPreferences and then schedules or cancels
 * services; a change to weather units records that the user picked them.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.Scheduler;

public class GeneralSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_general);

        setDefaultChangeListener(findPreference(UserPreferences.WEATHER_UNITS));
        setDefaultChangeListener(findPreference(UserPreferences.LAUNCH_GLANCE_WHEN));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered in onResume and removed in onPause, so changes made while the screen is
        // paused are not handled here.
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (UserPreferences.SHOW_WHEN_POWER_PRESSED.equalsIgnoreCase(key)) {
            DataSharingPreferences.get().setValue(DataSharingPreferences.ENABLED_LAUNCH_ON_POWER,
                    UserPreferences.get().showWhenPowerPressed());
            // Reads the new value from the changed SharedPreferences, defaulting to true when
            // absent; true schedules the services, false cancels them.
            if (sharedPreferences.getBoolean(key, true)) {
                new Scheduler(getActivity()).scheduleServicesIfLaunchOnPower();
            } else {
                new Scheduler(getActivity()).cancelServices();
            }
        } else if (UserPreferences.WEATHER_UNITS.equalsIgnoreCase(key)) {
            SystemPreferences.get().setUserChangedWeatherUnits(true);
        }
    }
}
