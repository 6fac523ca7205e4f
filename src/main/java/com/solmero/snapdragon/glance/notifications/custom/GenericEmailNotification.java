/*
 * Turns an email app's status bar notification into a title and body for display, parsing once
 * from the constructor after the superclass has stored the notification. It reads the expanded
 * view's count, small icon and event lines first. It falls back to the collapsed view's standard
 * title and text ids. The count is then reported as zero for one mail package.
 */
package com.solmero.snapdragon.glance.notifications.custom;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.notifications.BasicNotification;
import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.notifications.NotificationViewParser;
import com.solmero.snapdragon.glance.util.PackageToolBox;

/**
 * Email notification handling for email applications
 */
public class GenericEmailNotification extends BasicNotification {

    public GenericEmailNotification(final StatusBarNotification n, final Context context,
                                    final PackageToolBox toolBox, final boolean useAppIcon,
                                    final NotificationViewIds viewIds) {
        super(n, context, toolBox, useAppIcon, viewIds);

        // Must follow super(), which supplies the context, view ids and content view parsers that
        // parse() reads.
        parse();
    }

    /**
     * Prefers the big content view, whose events become a bulleted body under the sender title.
     * Without the big content view, or with no events, title and text come from the small
     * content view. With neither view, hasContent ends up false.
     */
    private void parse() {
        final NotificationViewParser bigContentParser = getBigContentViewParser(true);

        if (bigContentParser != null) {
            // Content is assumed here, and only the branch with no events and no small view turns
            // it back off.
            hasContent = true;
            super.count = bigContentParser.getCount();
            super.smallIcon = bigContentParser.getSmallIcon();

            NotificationViewParser.NotificationText text = bigContentParser.extractText();
            String from = text.getTitle().toString();

            if (!text.getEvents().isEmpty()) {
                notificationTitleText = from;
                StringBuilder bullets = new StringBuilder();
                int pos = 0;
                // Joins events as bullet lines with no trailing newline: events [a, b] give
                // '<bullet> a\n<bullet> b'.
                for (String event : text.getEvents()) {
                    bullets.append(context.getString(R.string.bullet_point)).append(" ").append(event);
                    if (++pos < text.getEvents().size()) {
                        bullets.append("\n");
                    }
                }

                notificationBodyText = bullets.toString();
            } else {
                NotificationViewParser smallContentParser = getSmallContentViewParser(true);
                if (smallContentParser == null) {
                    hasContent = false;
                } else {
                    // In this branch the count and small icon keep the big view's values, while
                    // title and text come from the small view.
                    getContent(smallContentParser, new int[]{notificationViewIds.getTitleId()},
                            new int[]{notificationViewIds.getTextId()}, true, true);
                }
            }
        } else {
            NotificationViewParser smallContentParser = getSmallContentViewParser(true);
            if (smallContentParser != null) {
                hasContent = true;
                getContent(smallContentParser, new int[]{notificationViewIds.getTitleId()},
                        new int[]{notificationViewIds.getTextId()}, true, true);
            }
        }
    }

    @Override
    public int getCount() {
        // For the GMAIL package constant the count is always reported as 0, and every other
        // package returns the parsed count.
        return getNotificationPackage().equals(PackageToolBox.Packages.GMAIL) ? 0 : count;
    }
}
