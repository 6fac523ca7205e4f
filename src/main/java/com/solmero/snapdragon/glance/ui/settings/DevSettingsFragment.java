/*
 * Developer screen from prefs_debug with three click actions: refresh predictions, open the
 * notification access settings, and force a crash. Each handler returns true to mark the click as
 * handled.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.predict.PredictService;
import com.solmero.snapdragon.glance.util.Util;

public class DevSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_debug);

        initDevOptions();
    }

    private void initDevOptions()
    {
        // findPreference results are used without a null check, so each of these keys must exist
        // in prefs_debug or onCreate throws.
        findPreference("pref_screen_debug_refresh_predictions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(getActivity(), "Refreshing predictions...", Toast.LENGTH_SHORT).show();
                WakeLockManager.startWakeLockService(getActivity(), PredictService.class);
                return true;
            }
        });
        findPreference("pref_screen_debug_rebind_notification").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system screen for notification access, using the intent built by Util.
                getActivity().startActivity(Util.makeOpenNotificationAccessSettingIntent());
                return true;
            }
        });

        findPreference("pref_screen_debug_force_crash").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Calling length() on null throws NullPointerException, so this click ends in an
                // uncaught exception and the return never runs.
                String s = null;
                s.length();
                return true;
            }
        });

    }
}
