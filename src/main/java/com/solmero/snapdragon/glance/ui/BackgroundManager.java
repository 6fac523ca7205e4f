/*
 * Applies the user's chosen background to a window, and sets a view's background colour from the
 * brightness preference. Each call to get builds a new instance that captures the UserPreferences
 * object at construction.
 */
package com.solmero.snapdragon.glance.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.Util;

/** Manages what background (system wallpaper or the app's own) is used as the
 * main app/glance screen background.
 * 
 */
class BackgroundManager {
    private final Context context;
    private final UserPreferences userPrefs;

    private BackgroundManager(Context context) {
        this.context = context;
        this.userPrefs = UserPreferences.get();
    }

    static BackgroundManager get(Context context) {
        return new BackgroundManager(context);
    }

    public void applyBackground(final Window window) {
        String backgroundType = userPrefs.getBackgroundType();
        // Only the System type switches to the wallpaper theme. Any other value, including null,
        // gets the bg_snapdragon drawable on the window.
        if (UserPreferences.FixedBackgrounds.System.toString().equals(backgroundType)) {
            context.setTheme(R.style.Theme_SystemWallpaper);
        } else {
            window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_snapdragon));
        }
    }

    public void setBackgroundTransparency(final View view) {
        int max = Integer.parseInt(context.getString(R.string.pref_appearance_background_brightness_max_value));
        int value = UserPreferences.get().getBackgroundBrightness();

        // The value passed to makeTransparent is the maximum minus the brightness. For example, a
        // maximum of 100 and a brightness of 70 pass 30 along with the base colour.
        view.setBackgroundColor(
                Util.makeTransparent(
                        context.getResources().getColor(
                                R.color.main_app_background_color
                        ),
                        max - value
                )
        );
    }
}
