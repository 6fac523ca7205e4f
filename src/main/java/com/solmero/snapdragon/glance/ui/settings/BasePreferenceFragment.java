/*
 * Base for the settings screens: onCreate caches the UserPreferences instance for subclasses, and
 * setDefaultChangeListener keeps a ListPreference's summary showing the label of its stored value.
 * It installs one shared listener and calls it once with the current stored string, or "" when the
 * key is unset, so the summary is correct before any change.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.solmero.snapdragon.glance.preferences.UserPreferences;

abstract class BasePreferenceFragment extends PreferenceFragment {

    protected UserPreferences userPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPreferences = UserPreferences.get();
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value (for ListPreferences).
     */
    private static final Preference.OnPreferenceChangeListener defaultPrefSummaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference)
                setListPrefSummary((ListPreference) preference, value.toString());
            return true;
        }
    };

    private static void setListPrefSummary(ListPreference preference, String value) {
        int index = preference.findIndexOfValue(value);
        // An unmatched value gives index -1 and a null summary. '%' is doubled because
        // ListPreference runs its summary through String.format, so a label "50%" is stored as
        // "50%%" and shows as "50%".
        preference.setSummary(index >= 0 ? preference.getEntries()[index].toString().replaceAll("%", "%%") : null);
    }

    protected void setDefaultChangeListener(Preference preference) {
        preference.setOnPreferenceChangeListener(defaultPrefSummaryChangeListener);
        defaultPrefSummaryChangeListener.onPreferenceChange(preference,
                getPreferenceManager().getSharedPreferences().getString(preference.getKey(), ""));
    }

}
