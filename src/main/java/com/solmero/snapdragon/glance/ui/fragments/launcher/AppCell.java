package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.graphics.drawable.Drawable;

/**
 * Describes an App that can be used on the Launcher
 */
public interface AppCell extends LauncherCell {

    /**
     * Maximum allowed value to be shown as a badge
     */
    public static final int MAX_BADGE_COUNT = 99;

    /**
     * Get the package name of the App
     *
     * @return package name
     */
    public String getPackage();

    /**
     * Get the App name/Label
     *
     * @return App name/Label
     */
    public String getAppName();

    /**
     * Get the {@link Drawable} used as an Icon
     *
     * @return Drawable icon
     */
    public Drawable getIcon();

    /**
     * Updates the Badge for this Launcher Item. Items without a badge leave this function empty.
     *
     * @param count the badge count
     */
    public void updateBadge(int count);

    /**
     * Get the Activity name of the app.
     *
     * @return activity name or null
     */
    public String getActivityName();
}
