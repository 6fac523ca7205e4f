/*
 * Loads the advanced preference screen and wires two behaviours. Notification-access opens the
 * system settings screen for that access. The immersive-mode switch controls slide-to-unlock:
 * while immersive mode is on, slide-to-unlock is disabled and forced on. Immersive mode is removed
 * on devices below KitKat or without soft navigation buttons.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.Util;

public class AdvancedSettingsFragment extends BasePreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs_advanced);
		
		final Preference notificationAccess = findPreference(UserPreferences.ENABLE_NOTIFICATION_ACCESS);
		notificationAccess
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Returning true marks the click as handled, so no further default
						// handling follows.
						getActivity()
								.startActivity(
										Util.makeOpenNotificationAccessSettingIntent());
						return true;
					}
				});
		
		

		final SwitchPreference sbImmersiveMode = (SwitchPreference) findPreference(UserPreferences.IMMERSIVE_MODE);
		final SwitchPreference sbSlideToUnlock = (SwitchPreference) findPreference(UserPreferences.SLIDE_TO_UNLOCK);

		sbImmersiveMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// For a SwitchPreference, newValue is a Boolean; turning immersive on disables
				// slide-to-unlock, and in both cases it is set checked.
				sbSlideToUnlock.setEnabled(!((Boolean) newValue));
				sbSlideToUnlock.setChecked(true);
				
				return true;
			}
		});
		
		// KITKAT is API level 19. Unchecking before removal keeps immersive mode off where the
		// option cannot be shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
				|| !Util.hasSoftNavButtons(getActivity())) {
			sbImmersiveMode.setChecked(false);
			getPreferenceScreen().removePreference(sbImmersiveMode);
		} else {
			getPreferenceScreen().addPreference(sbImmersiveMode);
			// The values are read through the inherited userPreferences so the switches match the
			// stored state when the screen opens.
			sbSlideToUnlock.setChecked(userPreferences.isSlideToUnlockEnabled());
			sbSlideToUnlock.setEnabled(!userPreferences.isImmersiveModeEnabled());
		}
	}
}
