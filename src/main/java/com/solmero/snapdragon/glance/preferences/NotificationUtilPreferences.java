/*
 * Keeps a static instance over the NOTIFICATIONSUTIL SharedPreferences file. Every init call
 * replaces that instance, and get throws IllegalStateException until init has run.
 */
package com.solmero.snapdragon.glance.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationUtilPreferences extends BasePreference {

    private static NotificationUtilPreferences me;
    public static final String PREF_NAME = "NOTIFICATIONSUTIL";

    public NotificationUtilPreferences(final Context context) {
        super(context);
    }

    public static NotificationUtilPreferences get() {
        if (me == null) {
            throw new IllegalStateException("NotificationUtilPreferences: call init() first");
        }

        return me;
    }

    @Override
    protected SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void init(final Context context) {
        me = new NotificationUtilPreferences(context);
    }

    /**
     * Needs no init: it opens the same file by name from the given Context, removes every key with
     * clear(), and commits before returning.
     */
    public static void clearAll(Context context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

}
