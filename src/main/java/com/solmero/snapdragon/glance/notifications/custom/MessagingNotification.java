/*
 * Builds a messaging entry from a notification. It takes the expanded view's title and text ids
 * when an expanded view exists, and the collapsed view's title and sub text ids otherwise. It
 * derives an unread count from the sub text or the title, defaulting to one. It then formats the
 * body as bullet lines or blanks it, depending on a constructor flag or the user preference for
 * showing message content.
 */
package com.solmero.snapdragon.glance.notifications.custom;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.notifications.BasicNotification;
import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.notifications.NotificationViewParser;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Collections;
import java.util.List;

/**
 * Messaging notification handling for messaging related applications
 */
public class MessagingNotification extends BasicNotification {

    /**
     * When true, the body is shown even if the user preference hides message content.
     */
    private final boolean overrideShowContentOfMsgPref;

    public MessagingNotification(StatusBarNotification n, Context context,
                                 PackageToolBox toolBox, boolean useAppIcon,
                                 NotificationViewIds viewIds,
                                 boolean overrideShowContentOfMsgPref) {
        super(n, context, toolBox, useAppIcon, viewIds);


        // Must be assigned before parse(), which reads it.
        this.overrideShowContentOfMsgPref = overrideShowContentOfMsgPref;

        parse();
    }

    private void parse() {
        final NotificationViewParser preview = getSmallContentViewParser(true);
        final NotificationViewParser bigPreview = getBigContentViewParser(true);

        int titleId = notificationViewIds.getBigContentTitleId();
        int contentId = notificationViewIds.getBigContentTextId();
        List<String> events = Collections.emptyList();
        if (bigPreview == null) {
            titleId = notificationViewIds.getTitleId();
            contentId = notificationViewIds.getSubTextId();
            if (preview != null) {
                // Only when there is no expanded view is the count read here, from the collapsed
                // view's sub text.
                parseCount(preview.get(contentId).getText().toString());
            }
        } else {
            events = bigPreview.extractText().getEvents();
        }

        NotificationViewParser actualContentParser = bigPreview == null ? preview : bigPreview;
        if (actualContentParser != null) {
            // The last argument is true only while no count has been found yet.
            getContent(actualContentParser, new int[]{titleId}, new int[]{contentId}, true, count == 0);

            // The count falls back in order to the collapsed sub text, then the title, then 1 when
            // there are no events. With no number anywhere and no events the count becomes 1,
            // while an expanded view with events can leave it at 0.
            if (count == 0) {
                if (preview != null) {
                    parseCount(preview.get(notificationViewIds.getSubTextId()).getText().toString());
                }

                if (count == 0) {
                    parseCount(notificationTitleText);
                    if (count == 0 && events.isEmpty()) {
                        count = 1;
                    }
                }
            }

            if (overrideShowContentOfMsgPref || UserPreferences.get().showContentOfMsgNotifications()) {

                StringBuilder bullets = new StringBuilder();

                if (!events.isEmpty()) {
                    int pos = 0;
                    for (String event : events) {
                        bullets.append(context.getString(R.string.bullet_point)).append(" ").append(event);
                        if (++pos < actualContentParser.extractText().getEvents().size()) {
                            bullets.append("\n");
                        }
                    }

                    notificationBodyText = bullets.toString();
                } else if (!TextUtils.isEmpty(notificationBodyText)) {
                    // Without events, each line of the parsed body becomes its own bullet:
                    // "hi\nthere" turns into "<bullet> hi\n<bullet> there".
                    String[] contentParts = notificationBodyText.split("\n");
                    if (contentParts.length > 0) {
                        int pos = 0;
                        for (String content : contentParts) {
                            bullets.append(context.getString(R.string.bullet_point)).append(" ").append(content);
                            if (++pos < contentParts.length) {
                                bullets.append("\n");
                            }
                        }
                    }

                    notificationBodyText = bullets.toString();
                }
            } else {
                // With both the flag and the preference off, only the title remains visible.
                notificationBodyText = "";
            }

            // Content depends on the title alone, so a hidden or empty body still counts as
            // content.
            hasContent = !TextUtils.isEmpty(notificationTitleText);
        }
    }
}
