/*
 * Reads only a body from one sports app's collapsed notification view, trying three fixed layout
 * view ids and passing no title ids. The entry has content exactly when that body is non-empty.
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
 * Score app
 * <p/>
 */
public final class TheScoreNotification extends BasicNotification{

    public static final String PACKAGE = "com.fivemobile.thescore";

    public TheScoreNotification(StatusBarNotification n, Context context,
                                PackageToolBox toolBox, boolean useAppIcon,
                                NotificationViewIds viewIds) {
        super(n, context, toolBox, useAppIcon, viewIds);

        NotificationViewParser parser = getSmallContentViewParser(false);
        // Without a collapsed view, neither the body nor hasContent is assigned in this
        // constructor.
        if (parser != null) {
            // text view ids from theScore app's own layout
            getContent(parser, null, new int[]{2131165891, 2131100355, 2131165890}, false, false);
            // No title is read here, so content depends on the body alone.
            hasContent = !TextUtils.isEmpty(notificationBodyText);
        }
    }
}
