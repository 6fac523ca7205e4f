/*
 * Reads a title and a body from the collapsed view of one app's notification through fixed layout
 * view ids. The entry is marked as having content only when both are non-empty.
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
 * Groupon
 * <p/>
 */
public final class GrouponNotification extends BasicNotification {

    public static final String PACKAGE = "com.groupon";

    public GrouponNotification(StatusBarNotification n, Context context,
                               PackageToolBox toolBox, boolean useAppIcon,
                               NotificationViewIds viewIds) {
        super(n, context, toolBox, useAppIcon, viewIds);

        // Without a small content view, neither the text nor hasContent is assigned here.
        NotificationViewParser preview = getSmallContentViewParser(false);
        if (preview != null) {
            // title and text view ids from the Groupon app's own layout
            getContent(preview, new int[]{2131230810},
                    new int[]{2131230783}, false, false);

            // Requires both parts, so a title with an empty body still counts as no content.
            hasContent = !TextUtils.isEmpty(notificationTitleText)
                    && !TextUtils.isEmpty(notificationBodyText);
        }
    }

}
