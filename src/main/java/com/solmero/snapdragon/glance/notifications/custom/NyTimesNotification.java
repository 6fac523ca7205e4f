/*
 * Extracts a headline and body text for one news app from its collapsed notification view, using
 * fixed layout view ids. The entry counts as content only when both strings are non-empty.
 */
package com.solmero.snapdragon.glance.notifications.custom;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.solmero.snapdragon.glance.notifications.BasicNotification;
import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.notifications.NotificationViewParser;
import com.solmero.snapdragon.glance.util.PackageToolBox;

/**
 * New York Times notification
 * <p/>
 */
public final class NyTimesNotification extends BasicNotification {

    public static final String PACKAGE = "com.nytimes.android";

    public NyTimesNotification(StatusBarNotification n, Context context,
                               PackageToolBox toolBox, boolean useAppIcon,
                               NotificationViewIds viewIds) {
        super(n, context, toolBox, useAppIcon, viewIds);

        // If the collapsed view is missing, neither text nor hasContent is assigned in this
        // constructor.
        NotificationViewParser preview = getSmallContentViewParser(false);
        if (preview != null) {
            // title and text view ids from the New York Times app's own layout
            getContent(preview, new int[]{2131296540},
                    new int[]{2131296541}, false, false);

            hasContent = !TextUtils.isEmpty(notificationTitleText) && !TextUtils.isEmpty(notificationBodyText);
        }
    }

}
