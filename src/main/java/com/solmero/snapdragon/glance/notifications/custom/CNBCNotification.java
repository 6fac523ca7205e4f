/*
 * Builds a notification entry for one app's posts by reading only a title from the posted small
 * content view, through a fixed layout view id and no body id. The entry counts as having content
 * only when that title is non-empty, and an empty title is logged at debug level.
 */
package com.solmero.snapdragon.glance.notifications.custom;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.notifications.BasicNotification;
import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.notifications.NotificationViewParser;
import com.solmero.snapdragon.glance.util.PackageToolBox;

/**
 * Handles CNBC notification messages.
 */
public final class CNBCNotification extends BasicNotification {

    private static final Logger logger = GlanceLoggerFactory.getLogger();
    public static final String PACKAGE = "com.cnbc.client";

    public CNBCNotification(StatusBarNotification n, Context context,
                            PackageToolBox toolBox, boolean useAppIcon, NotificationViewIds viewIds) {
        super(n, context, toolBox, useAppIcon, viewIds);

        // Without a small content view, neither the title nor hasContent is assigned in this
        // constructor.
        NotificationViewParser notificationParser = getSmallContentViewParser(false);
        if (notificationParser != null) {
            // title view id from the CNBC app's own layout
            getContent(notificationParser, new int[]{2131099790}, null, false, false);
            hasContent = !TextUtils.isEmpty(notificationTitleText);
            if (!hasContent) {
                logger.d("CNBCNotification: unable to parse content");
            }
        }
    }
}
