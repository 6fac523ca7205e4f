/*
 * Discovers at runtime the view ids that the platform's notification templates use for each text
 * slot and for the right-hand icon. init builds one instance, which inflates sample notifications
 * in plain, big-text and inbox styles, each filled with known placeholder strings. It walks the
 * resulting view trees and records the id of each TextView whose text matches a placeholder. get
 * returns that instance and throws until init has run, and the recorded ids are read back through
 * the getters and getAll.
 */
package com.solmero.snapdragon.glance.notifications;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solmero.snapdragon.glance.R;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NotificationViewIds {

    /**
     * Process-wide instance, created once by init and never replaced; access to it is guarded by
     * the class lock in init and get.
     */
    private static NotificationViewIds me;
    /**
     * Holds the id of every TextView met in any sample layout, whether matched or not, plus the
     * small icon id when one is found.
     */
    private final Set<Integer> allIds = Sets.newHashSet();
    /**
     * Each slot id stays -1 when no TextView in the sample layouts showed its placeholder, so
     * callers should treat -1 as not found.
     */
    private int titleId = -1;
    private int textId = -1;
    private int infoId = -1;
    private int subTextId = -1;
    private int bigSummaryId = -1;
    private int bigContentTitleId = -1;
    private int bigContentTextId = -1;
    private int bigTitleId = -1;
    private int inboxTitleId = -1;
    private int inboxEvent1Id = -1;
    private int inboxEvent2Id = -1;
    private int inboxEvent3Id = -1;
    private int inboxEvent4Id = -1;
    private int inboxEvent5Id = -1;
    private int inboxEvent6Id = -1;
    private int inboxEvent7Id = -1;
    private int inboxEvent8Id = -1;
    private int inboxEvent9Id = -1;
    private int inboxEvent10Id = -1;
    private int smallIconId = -1;
    private final Context context;

    private NotificationViewIds(Context context) {
        this.context = context;
        findViewIds();
    }

    /**
     * Later calls do nothing, so the context passed on the first call is the one kept; the whole
     * id discovery runs inside this synchronized call.
     */
    public synchronized static void init(Context context) {
        if (me == null) {
            me = new NotificationViewIds(context);
        }
    }

    public synchronized static NotificationViewIds get() {
        if (me == null)
            throw new IllegalStateException("NotificationViewIds: call init() first");
        return me;
    }

    /**
     * Flattens a view tree breadth-first: remove(0) makes the list a FIFO queue, the root comes
     * first, and each ViewGroup's children are queued in index order. The result holds the root
     * and every descendant.
     */
    private static List<View> getChildren(View child) {
        List<View> children = Lists.newArrayList();
        List<View> unvisited = Lists.newArrayList();
        unvisited.add(child);

        while (!unvisited.isEmpty()) {
            View currentChild = unvisited.remove(0);
            children.add(currentChild);

            if (!(currentChild instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) currentChild;
            final int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++) {
                unvisited.add(group.getChildAt(i));
            }
        }

        return children;
    }

    /**
     * Returns a copy, so callers cannot change allIds through it.
     */
    public Collection<Integer> getAll() {
        return ImmutableList.copyOf(allIds);
    }

    /**
     * The builder is reused, so the order of the three passes matters. The big-text pass changes
     * the content title to ContentTitle, and the inbox pass changes it to ContentTitle1 and swaps
     * the style, so each title id is matched only in its own layout. Later passes can overwrite
     * ids matched earlier if the same placeholder, such as Info, shows up again.
     */
    private void findViewIds() {

        // build sample notifications with known texts and match the inflated views by text
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.sg_icon)
                .setContentTitle("Title")
                .setContentText("Text")
                .setContentInfo("Info")
                .setSubText("SubText");
        final Notification notification = builder.build();

        // get regular view ids
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(notification.contentView.getLayoutId(), null);
        notification.contentView.reapply(context, layout);
        getIdsFromView(layout);

        // big notifications
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setSummaryText("SummaryText");
        bigTextStyle.setBigContentTitle("BigContentTitle");
        bigTextStyle.bigText("BigText");
        builder.setContentTitle("ContentTitle");
        builder.setStyle(bigTextStyle);
        getBigNotificationsIds(builder.build());

        // Inbox style
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Ten lines are added so that up to ten inbox rows can be identified; E0 maps to
        // inboxEvent1Id and E9 to inboxEvent10Id.
        String[] events = new String[]{"E0", "E1", "E2", "E3", "E4", "E5", "E6", "E7", "E8", "E9"};
        inboxStyle.setBigContentTitle("BigContentTitle");
        builder.setContentTitle("ContentTitle1");
        inboxStyle.setSummaryText("SummaryText");
        for (String str : events) {
            inboxStyle.addLine(str);
        }
        builder.setStyle(inboxStyle);
        getBigNotificationsIds(builder.build());
    }

    /**
     * Same inflate-and-reapply step as the regular pass, applied to the bigContentView of a styled
     * sample.
     */
    private void getBigNotificationsIds(Notification notification) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(notification.bigContentView.getLayoutId(), null);
        notification.bigContentView.reapply(context, layout);
        getIdsFromView(layout);
    }

    /**
     * Recurses depth-first into nested ViewGroups and inspects only non-group TextViews. Each
     * TextView's id goes into allIds before the placeholder match, so unmatched TextViews are
     * still recorded. Matching is exact and case-sensitive, and the if-else chain lets each text
     * set at most one field.
     */
    private void getIdsFromView(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); ++i) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                getIdsFromView((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                String text = textView.getText().toString();
                int id = child.getId();
                allIds.add(id);
                if (text.equals("Title")) {
                    titleId = id;
                } else if (text.equals("Text")) {
                    textId = id;
                } else if (text.equals("Info")) {
                    infoId = id;
                } else if (text.equals("SubText")) {
                    subTextId = id;
                } else if (text.equals("SummaryText")) {
                    bigSummaryId = id;
                } else if (text.equals("BigContentTitle")) {
                    bigContentTitleId = id;
                } else if (text.equals("BigText")) {
                    bigContentTextId = id;
                } else if (text.equals("ContentTitle")) {
                    bigTitleId = id;
                } else if (text.equals("ContentTitle1")) {
                    inboxTitleId = id;
                } else if (text.equals("E0")) {
                    inboxEvent1Id = id;
                } else if (text.equals("E1")) {
                    inboxEvent2Id = id;
                } else if (text.equals("E2")) {
                    inboxEvent3Id = id;
                } else if (text.equals("E3")) {
                    inboxEvent4Id = id;
                } else if (text.equals("E4")) {
                    inboxEvent5Id = id;
                } else if (text.equals("E5")) {
                    inboxEvent6Id = id;
                } else if (text.equals("E6")) {
                    inboxEvent7Id = id;
                } else if (text.equals("E7")) {
                    inboxEvent8Id = id;
                } else if (text.equals("E8")) {
                    inboxEvent9Id = id;
                } else if (text.equals("E9")) {
                    inboxEvent10Id = id;
                }
            }
        }
        // Runs at the end of every call, including each recursive one, so the icon search covers
        // every subtree. A later layout that also contains the icon overwrites smallIconId.
        findSmallIconId(layout);
    }

    /**
     * Searches the flattened tree for the first ImageView whose resource entry name is right_icon,
     * resolving each id through the app's resources.
     */
    private void findSmallIconId(View layout) {
        List<View> childViews = getChildren(layout);
        if (childViews.isEmpty()) return;

        int smallIcon = -1;
        for (View child : childViews) {
            if (!(child instanceof ImageView)) continue;

            if ("right_icon".equals(context.getResources().getResourceEntryName(child.getId()))) {
                smallIcon = child.getId();
                break;
            }
        }

        // if we found a smallIcon, then add it to valid ids
        if (smallIcon != -1) {
            // -1 doubles as the not-found marker, so smallIconId and allIds change only when an
            // icon was matched.
            smallIconId = smallIcon;
            allIds.add(smallIconId);
        }
    }

    public int getTitleId() {
        return titleId;
    }

    public int getTextId() {
        return textId;
    }

    public int getInfoId() {
        return infoId;
    }

    public int getSubTextId() {
        return subTextId;
    }

    public int getBigSummaryId() {
        return bigSummaryId;
    }

    public int getBigContentTitleId() {
        return bigContentTitleId;
    }

    public int getBigContentTextId() {
        return bigContentTextId;
    }

    public int getBigTitleId() {
        return bigTitleId;
    }

    public int getInboxTitleId() {
        return inboxTitleId;
    }

    public int getInboxEvent1Id() {
        return inboxEvent1Id;
    }

    public int getInboxEvent2Id() {
        return inboxEvent2Id;
    }

    public int getInboxEvent3Id() {
        return inboxEvent3Id;
    }

    public int getInboxEvent4Id() {
        return inboxEvent4Id;
    }

    public int getInboxEvent5Id() {
        return inboxEvent5Id;
    }

    public int getInboxEvent6Id() {
        return inboxEvent6Id;
    }

    public int getInboxEvent7Id() {
        return inboxEvent7Id;
    }

    public int getInboxEvent8Id() {
        return inboxEvent8Id;
    }

    public int getInboxEvent9Id() {
        return inboxEvent9Id;
    }

    public int getInboxEvent10Id() {
        return inboxEvent10Id;
    }

    public int getSmallIconId() {
        return smallIconId;
    }

    /**
     * Lists every slot id but not allIds; -1 marks a slot that was not found.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotificationViewIds{");
        sb.append("titleId=").append(titleId);
        sb.append(", textId=").append(textId);
        sb.append(", infoId=").append(infoId);
        sb.append(", subTextId=").append(subTextId);
        sb.append(", bigSummaryId=").append(bigSummaryId);
        sb.append(", bigContentTitleId=").append(bigContentTitleId);
        sb.append(", bigContentTextId=").append(bigContentTextId);
        sb.append(", bigTitleId=").append(bigTitleId);
        sb.append(", inboxTitleId=").append(inboxTitleId);
        sb.append(", inboxEvent1Id=").append(inboxEvent1Id);
        sb.append(", inboxEvent2Id=").append(inboxEvent2Id);
        sb.append(", inboxEvent3Id=").append(inboxEvent3Id);
        sb.append(", inboxEvent4Id=").append(inboxEvent4Id);
        sb.append(", inboxEvent5Id=").append(inboxEvent5Id);
        sb.append(", inboxEvent6Id=").append(inboxEvent6Id);
        sb.append(", inboxEvent7Id=").append(inboxEvent7Id);
        sb.append(", inboxEvent8Id=").append(inboxEvent8Id);
        sb.append(", inboxEvent9Id=").append(inboxEvent9Id);
        sb.append(", inboxEvent10Id=").append(inboxEvent10Id);
        sb.append(", smallIconId=").append(smallIconId);
        sb.append('}');
        return sb.toString();
    }
}
