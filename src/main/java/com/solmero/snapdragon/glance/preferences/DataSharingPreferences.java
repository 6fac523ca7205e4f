/*
 * Singleton over the DATA_SHARING SharedPreferences file. It adds only key-name constants to
 * BasePreference's typed reads and queued writes. init must run before get. Only the first init
 * creates the instance; later calls keep it, along with the Context it was given first.
 */
package com.solmero.snapdragon.glance.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class DataSharingPreferences extends BasePreference {

    private static DataSharingPreferences me;
    /**
     * Name of the backing file, which getSharedPreferences opens in private mode.
     */
    public static String PREF_NAME = "DATA_SHARING";

    /**
     * Each key string equals its constant's name. This class itself reads and writes none of these
     * keys.
     */
    public static final String APP_VERSION = "APP_VERSION";
    public static final String APP_VERSION_CODE = "APP_VERSION_CODE";

    public static final String INSTALL_DATE = "INSTALL_DATE";
    public static final String INSTALL_DATE_TIMEZONE = "INSTALL_DATE_TIMEZONE";

    public static final String COUNTER_LAUNCH = "COUNTER_LAUNCH";
    public static final String COUNTER_DISMISS = "COUNTER_DISMISS";

    public static final String COUNTER_FAVORITE_CONTACTS_CLICK = "COUNTER_FAVORITE_CONTACTS_CLICK";
    public static final String COUNTER_FAVORITE_APP_CLICK = "COUNTER_FAVORITE_APP_CLICK";
    public static final String COUNTER_PREDICT_CONTACTS_CLICK = "COUNTER_PREDICT_CONTACTS_CLICK";
    public static final String COUNTER_PREDICT_APP_CLICK = "COUNTER_PREDICT_APP_CLICK";

    public static final String COUNTER_PREDICT_CONTACT_CALL = "COUNTER_PREDICT_CONTACT_CALL";
    public static final String COUNT_PREDICT_CONTACT_CALL_RESULT = "COUNT_PREDICT_CONTACT_CALL_RESULT";
    public static final String AVERAGE_PREDICT_CONTACT_CALL = "AVERAGE_PREDICT_CONTACT_CALL";

    public static final String COUNTER_PREDICT_APP_CALL = "COUNTER_PREDICT_APP_CALL";
    public static final String COUNT_PREDICT_APP_CALL_RESULT = "COUNT_PREDICT_APP_CALL_RESULT";
    public static final String AVERAGE_PREDICT_APP_CALL = "AVERAGE_PREDICT_APP_CALL";

    public static final String CONFIGURED_FAVORITE_CONTACTS = "CONFIGURED_FAVORITE_CONTACTS";
    public static final String CONFIGURED_FAVORITE_APPS = "CONFIGURED_FAVORITE_APPS";

    public static final String ENABLED_LAUNCH_ON_POWER = "ENABLED_LAUNCH_ON_POWER";
    public static final String ENABLED_SHOW_PREDICT_CONTACT = "ENABLED_SHOW_PREDICT_CONTACT";
    public static final String ENABLED_SNAPDRAGON_THEME = "ENABLED_SNAPDRAGON_THEME";

    /**
     * Private, so the only instance is the one init creates.
     */
    private DataSharingPreferences(final Context context) {
        super(context);
    }

    @Override
    public SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Throws IllegalStateException, rather than returning null, when init has not run.
     */
    public static DataSharingPreferences get() {
        if (me == null) {
            throw new IllegalStateException("DataSharingPreferences: call init() first");
        }
        return me;
    }

    /**
     * Not synchronized. Once me is set, further calls have no effect.
     */
    public static void init(final Context context) {
        if (me == null) {
            me = new DataSharingPreferences(context);
        }
    }

}
