/*
 * Reuses the messaging parser unchanged for one chat app. It passes true for the override, so
 * message content is formatted and shown whatever the user's preference for message content.
 */
package com.solmero.snapdragon.glance.notifications.custom;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.util.PackageToolBox;

/**
 * WhatsApp notification handling
 */
public final class WhatsAppNotification extends MessagingNotification {

    public static final String PACKAGE = "com.whatsapp";

    public WhatsAppNotification(StatusBarNotification n, Context context,
                                PackageToolBox toolBox, boolean useAppIcon,
                                NotificationViewIds viewIds) {
        super(n, context, toolBox, useAppIcon, viewIds, true);
    }
}
