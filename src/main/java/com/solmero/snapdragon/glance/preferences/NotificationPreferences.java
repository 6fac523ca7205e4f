/*
 * Keeps a static instance over the NOTIFICATIONS SharedPreferences file. Every init call replaces
 * that instance, and get throws IllegalStateException until init has run.
 */
package com.solmero.snapdragon.glance.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationPreferences extends BasePreference {

    private static NotificationPreferences me;
    public static final String PREF_NAME = "NOTIFICATIONS";

    /**
     * Public, so callers can also create instances apart from the one get returns.
     */
    public NotificationPreferences(final Context context) {
        super(context);
    }

    public static NotificationPreferences get() {
        if (me == null) {
            throw new IllegalStateException("NotificationPreferences: call init() first");
        }
        return me;
    }

    @Override
    protected SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void init(final Context context) {
        me = new NotificationPreferences(context);
    }

}
