/*
 * Loads the app preference screen and keeps the app-chooser summary current. A listener on the
 * AppListPreference sets the summary to the all-apps text or to a plural count of blocked apps. It
 * is called once at creation to fill in the first summary.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.common.collect.Sets;
import com.solmero.snapdragon.glance.R;

import java.util.Set;

public class AppsSettingsFragment extends BasePreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs_apps);

		setAppChooserChangeListener();
	}
	
	private void setAppChooserChangeListener() {
		// This key must match the preference key in the screen's XML, or the cast and the listener
		// setup fail.
		final AppListPreference apps = (AppListPreference) findPreference("NOTIFICATION_ACCESS_APPS");

		Set<String> defaultSet = Sets.newHashSet();
		
		// This read only serves as the fallback value for the initial listener call below.
		Set<String> appsSet = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet(
				apps.getKey(),
				defaultSet);

		Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
					// The updater ignores newValue and asks the preference for its state;
					// getNumUnselected reloads from preferences.
					if (((AppListPreference) preference).isAllAppsSelected()) {
						preference
								.setSummary(getString(R.string.pref_enabled_apps_summary_all));
					} else {
						// For example, with 3 blocked apps the plural template is filled with 3
						// and picks its plural form for that count.
						int num = ((AppListPreference) preference)
								.getNumUnselected();
						preference.setSummary(getResources()
								.getQuantityString(
										R.plurals.pref_blocked_apps_summary_template,
										num, num));
					}

					return true;
			}
		};

		apps.setOnPreferenceChangeListener(summaryUpdater);

		// Runs the updater once so the summary is correct before any change happens.
		summaryUpdater.onPreferenceChange(
				apps,
				PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet(apps.getKey(), appsSet));
	}
	
}
