/*
 * Keeps per-app, per-version statistics on how many distinct notifications were seen and whether
 * their views were parsed. The data lives in two stores, NotificationPreferences and
 * NotificationUtilPreferences. addNotification wraps the details in an item and runs
 * AddNotificationAsyncTask on the serial executor. That task looks up the app's version name and
 * updates keys built from "NOTIFIED", the package, the version and a suffix, all joined with "_".
 * A marker key of package, version and notification id ensures each id is counted once.
 * removePackage deletes that marker on the thread-pool executor, so the same id can be counted
 * again.
 */
package com.solmero.snapdragon.glance.notifications;

import android.os.AsyncTask;
import android.service.notification.StatusBarNotification;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.NotificationPreferences;
import com.solmero.snapdragon.glance.preferences.NotificationUtilPreferences;

/**
 * A singleton class designed to persist notifications.
 */
public class NotificationsDataSharing {

    /**
     * Prefix for the count and success keys.
     */
    public static final String N10N_START_TEXT = "NOTIFIED";

    /**
     * Created on the first instance() call and kept for the process.
     */
    private static NotificationsDataSharing self;
    private static final Logger logger = GlanceLoggerFactory.getLogger();

    private NotificationsDataSharing() {
    }

    public static NotificationsDataSharing instance() {
        if (self == null) {
            self = new NotificationsDataSharing();
        }
        return self;
    }
    
    /**
     * Builds the same package_version_id name as getUtilName, e.g. "com.example_1.2_7". The int id
     * from the notification prints the same way as the long stored by the item. When no version is
     * found, concatenation puts "null" into the name.
     */
    public static void removePackage(final StatusBarNotification sbn) {
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                Thread.currentThread().setName("NotificationsDataSharing.removePackage");
                String pkg = sbn.getPackageName();
                String version = getVersion(sbn.getPackageName());
                int id = sbn.getId();
                String name = pkg + NAME_DELIMITER + version + NAME_DELIMITER + id;
                
                NotificationUtilPreferences.get().removePreferenceName(name);
                return null;
            }
            
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when the package lookup throws or the version name is empty, so callers test
     * only for null.
     */
    private static String getVersion(String pkgName) {
        String version = null;
        try {
            version = GlanceApplication.getAppContext().getPackageManager().getPackageInfo(pkgName,0).versionName;
            if (version == null || version.length() == 0) { 
                version = null;
            }

        } catch (Exception e) {
            logger.e("NotificationsDataSharing.getVersion(): error getting app version for: %s", pkgName);
            version = null;
        }
        return version;
    }
    

    /**
     * The parsed flag records whether parsing succeeded. The work runs in the background, one
     * notification at a time so no count is lost, and nothing waits for it.
     */
    public void addNotification(String appPkg, boolean parsed, long notifId) {
        new AddNotificationAsyncTask(new NotificationsDataSharingItem(appPkg, parsed, notifId)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Each task holds one item. Because addNotification uses the serial executor, tasks run one
     * after another and never interleave their read-then-write of the count.
     */
    private class AddNotificationAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final NotificationsDataSharingItem item;

        private AddNotificationAsyncTask(final NotificationsDataSharingItem item) {
            super();
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            Thread.currentThread().setName("NotificationsDataSharing.AddNotificationAsyncTask");
            // With no version, nothing is stored, and onPostExecute logs the failure on the main
            // thread.
            String version = getVersion(item.getPackageName());
            if (version == null || version.length() == 0) { 
                result = false; 
            } else {
                item.setVersion(version);
                // Stays 0 when this notification id was already recorded, which drives the
                // success-flag branch below.
                long newCount = 0;
                final NotificationPreferences preferences = NotificationPreferences.get();
                final NotificationUtilPreferences utilPreferences = NotificationUtilPreferences.get();
                final String name = item.getName();
                final String utilName = item.getUtilName();
                // each notification id is counted only once
                if (!utilPreferences.keyExists(utilName)) {
                    // Example: a stored count of 4 becomes 5 under "NOTIFIED_pkg_ver_COUNT". The
                    // marker key written after it stores this notification's parsed flag.
                    long currentCount = preferences.getLong(item.getCountName(), 0L);
                    newCount = currentCount + 1;
                    item.setCounter(newCount);
                    preferences.setValue(item.getCountName(), item.getCount());
                    utilPreferences.setValue(utilName, item.parsed);
                }
                // While the success flag is not yet true, only the first counted notification
                // (newCount 1) may write its own parsed value. A second new id with a true parse,
                // or a repeat id, writes false. Once the flag is true, each later add overwrites
                // it with that call's parsed value.
                if (!preferences.getBoolean(name, false)) {
                    if (newCount != 1) {
                        // an earlier failed parse stays recorded
                        preferences.setValue(name, false);
                    } else {
                        preferences.setValue(name, item.getParsed());
                    }
                } else { // if we've already parsed once without difficulty
                    preferences.setValue(name, item.getParsed());
                }
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only logs. A false result means the version lookup failed and nothing was written.
            if (!result) {
                logger.e("NotificationsDataSharing.AddNotificationAsyncTask error adding notification with pkg %s", item.packageName);
            }

        }
    }

    /**
     * Key suffixes and the separator shared by the item's key builders and removePackage.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String COUNT = "COUNT";
    public static final String NAME_DELIMITER = "_";
    /**
     * version stays "" until the task sets it, so the key builders must be called only after
     * setVersion.
     */
    private class NotificationsDataSharingItem {
        private String packageName;
        private boolean parsed;
        private String version = "";
        private long counter = 0;
        private long notifID = 0;
        
        private NotificationsDataSharingItem(final String packageName, final boolean parsed, final long id) {
            this.packageName = packageName;
            this.parsed = parsed;
            this.notifID = id;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setVersion(String ver) {
            this.version = ver;
        }

        public void setCounter(long l) {
            this.counter = l;
        }

        public String getName() {
            // Example: "NOTIFIED_com.example_1.2_SUCCESS".
            return N10N_START_TEXT + NAME_DELIMITER + packageName + NAME_DELIMITER + version + NAME_DELIMITER + SUCCESS;
        }
        
        public long getCount() {
            return counter;
        }

        public boolean getParsed() {
            return parsed;
        }

        public String getCountName() {
            // Example: "NOTIFIED_com.example_1.2_COUNT".
            return N10N_START_TEXT + NAME_DELIMITER + packageName + NAME_DELIMITER + version + NAME_DELIMITER + COUNT;
        }

        public String getUtilName() {
            // Per-notification marker such as "com.example_1.2_7", which removePackage rebuilds to
            // delete.
            return packageName + NAME_DELIMITER + version + NAME_DELIMITER + notifID;
        }
    }

}
