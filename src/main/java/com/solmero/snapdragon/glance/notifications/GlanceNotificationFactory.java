/*
 * Turns each posted status-bar notification into the matching GlanceNotification subclass, or into
 * nothing. A factory built through newInstance keeps the view-id table and package helper it was
 * given. It also holds the app context, the user preferences and the messaging and email package
 * sets gathered at construction. createGlanceNotification filters the notification by its package
 * and then picks a subclass by testing the package name against a fixed sequence of checks.
 */
package com.solmero.snapdragon.glance.notifications;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.notifications.custom.CNBCNotification;
import com.solmero.snapdragon.glance.notifications.custom.GenericEmailNotification;
import com.solmero.snapdragon.glance.notifications.custom.GrouponNotification;
import com.solmero.snapdragon.glance.notifications.custom.MessagingNotification;
import com.solmero.snapdragon.glance.notifications.custom.NyTimesNotification;
import com.solmero.snapdragon.glance.notifications.custom.SBGNotification;
import com.solmero.snapdragon.glance.notifications.custom.TheScoreNotification;
import com.solmero.snapdragon.glance.notifications.custom.WhatsAppNotification;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Set;

import javax.annotation.Nullable;

public class GlanceNotificationFactory {
    private static final Logger logger = GlanceLoggerFactory.getLogger();
    /**
     * Notifications from these packages are always dropped, whatever the user preferences say; the
     * set is immutable, so any addition has to go into this literal.
     */
    private static final Set<String> BLACKLIST_PKGS =
            ImmutableSet.of(
                    "android",
                    "com.android.systemui"
            );
    private NotificationViewIds notificationViewIds;
    private final Context context;
    private final UserPreferences userPrefs;
    private final PackageToolBox packageToolBox;
    private final Set<String> stockEmailApps;
    private final Set<String> messagingApps;

    /**
     * Private, so instances come only from newInstance. The messaging and email package sets are
     * fetched once here and reused by every later createGlanceNotification call.
     */
    private GlanceNotificationFactory(NotificationViewIds notificationViewIds, PackageToolBox packageToolBox) {
        this.notificationViewIds = notificationViewIds;
        context = GlanceApplication.getAppContext();
        userPrefs = UserPreferences.get();
        this.packageToolBox = packageToolBox;
        stockEmailApps = PackageToolBox.getEmailAppPkgs();
        messagingApps = packageToolBox.getMessageAppPkgs();
    }

    public static GlanceNotificationFactory newInstance(NotificationViewIds notificationViewIds, PackageToolBox packageToolBox) {
        return new GlanceNotificationFactory(notificationViewIds, packageToolBox);
    }

    /**
     * Returns null when the package is blacklisted or is among the user's unselected apps, so
     * callers must handle a missing result.
     */
    @Nullable
    public GlanceNotification createGlanceNotification(StatusBarNotification sbn) {
        GlanceNotification glanceNotification = null;
        // The package name is the only part of sbn used for filtering and dispatch; the whole sbn
        // is handed unchanged to the chosen constructor.
        String packageName = sbn.getPackageName();

        // skip system packages and apps the user has deselected
        if (!BLACKLIST_PKGS.contains(packageName)
                && !userPrefs.getUnselectedApps(Sets.<String>newHashSet()).contains(packageName)) {
            // Branches are tried in order and the first match wins. The per-package classes are
            // checked before the set lookups, and messaging is tested before email, so a package
            // present in both sets becomes a MessagingNotification.
            if (TheScoreNotification.PACKAGE.equals(packageName)) {
                glanceNotification = new TheScoreNotification(sbn, context, packageToolBox, true, notificationViewIds);
            } else if (CNBCNotification.PACKAGE.equals(packageName)) {
                glanceNotification = new CNBCNotification(sbn, context, packageToolBox, true, notificationViewIds);
            } else if (GrouponNotification.PACKAGE.equals(packageName)) {
                glanceNotification = new GrouponNotification(sbn, context, packageToolBox, true, notificationViewIds);
            } else if (PackageToolBox.Packages.SBG.equals(packageName)) {
                glanceNotification = new SBGNotification(sbn, context, packageToolBox, true, notificationViewIds);
            } else if (NyTimesNotification.PACKAGE.equals(packageName)) {
                glanceNotification = new NyTimesNotification(sbn, context, packageToolBox, true, notificationViewIds);
            } else if (WhatsAppNotification.PACKAGE.equals(packageName)) {
                glanceNotification = new WhatsAppNotification(sbn, context, packageToolBox, true, notificationViewIds);
            } else if (messagingApps.contains(packageName)) {
                glanceNotification = new MessagingNotification(sbn, context, packageToolBox, true, notificationViewIds, false);
            } else if (stockEmailApps.contains(packageName)) {
                glanceNotification = new GenericEmailNotification(sbn, context, packageToolBox, true, notificationViewIds);
            } else {
                // Catches every allowed package not matched above, so an allowed notification
                // never yields null.
                glanceNotification = new GenericNotification(sbn, context, packageToolBox, true, notificationViewIds);
            }
        }
        return glanceNotification;
    }
}
