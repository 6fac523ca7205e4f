/*
 * Handles shopping-style notifications whose layout ids are not fixed, by picking them at run time
 * from the collapsed view. Every text view id is collected and sorted descending. The highest
 * becomes the title id and the lowest the body id, which the constructor then passes to
 * getContent. The entry has content only when both title and body are non-empty.
 */
package com.solmero.snapdragon.glance.notifications.custom;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.notifications.BasicNotification;
import com.solmero.snapdragon.glance.notifications.NotificationViewData;
import com.solmero.snapdragon.glance.notifications.NotificationViewIds;
import com.solmero.snapdragon.glance.notifications.NotificationViewParser;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shopper/Budget/Grocery notification handling for various shopping applications
 */
public class SBGNotification extends BasicNotification {

    private int[] contentViewIds;
    private int[] titleViewIds;

    public SBGNotification(StatusBarNotification n, Context context,
                           PackageToolBox toolBox, boolean useAppIcon,
                           NotificationViewIds viewIds) {
        super(n, context, toolBox, useAppIcon, viewIds);

        NotificationViewParser shopperNotificationView = getSmallContentViewParser(false);
        if (shopperNotificationView != null) {
            // Must run before getContent, which reads the two id arrays it fills.
            identifyDefaultTitleContentViewIds(shopperNotificationView);
            getContent(shopperNotificationView, titleViewIds, contentViewIds, false, false);
            hasContent = !TextUtils.isEmpty(notificationTitleText) && !TextUtils.isEmpty(notificationBodyText);
        }
    }

    private void identifyDefaultTitleContentViewIds(NotificationViewParser parser) {
        List<Integer> allViewIds = Lists.newArrayList();

        for (int viewId : parser.getData().keySet()) {
            NotificationViewData viewData = parser.get(viewId);
            if (viewData.getType() == NotificationViewData.Type.TEXT) {
                allViewIds.add(viewId);
            }
        }

        // highest view id first
        Collections.sort(allViewIds, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return rhs - lhs;
            }
        });

        // Text views with ids 10, 20 and 30 give title 30 and content 10, and a single text view
        // supplies both. With no text views the arrays are not assigned.
        if (!allViewIds.isEmpty()) {
            titleViewIds = new int[] {allViewIds.get(0)};
            contentViewIds = new int[] {allViewIds.get(allViewIds.size() - 1)};
        }
    }
}
