/*
 * Pulls the title, body, inbox events, a leading count and the small icon out of a notification's
 * RemoteViews. parse seeds a map with an empty entry for every id from NotificationViewIds, then
 * fills it either by inflating the layout and reading the known views, or by reading the
 * RemoteViews' recorded actions through reflection. parse then reports the outcome to
 * NotificationsDataSharing and derives the count and icon from the filled map. Callers then query
 * entries with get, hasView, getViewType or getData, or build display text with extractText. parse
 * fills the map without locking, and the public accessors lock on it afterwards.
 */
package com.solmero.snapdragon.glance.notifications;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class which delegates parsing remote view notifications.
 *
 * Some notifications use a custom view. When this does happen
 * we use a reflection parser to extract text from the notification.
 *
 */
public class NotificationViewParser {

    private static final String NEW_LINE = "\n";
    private static final Logger logger = GlanceLoggerFactory.getLogger();
    private final RemoteViews remoteViews;
    private final NotificationViewIds notificationViewIds;
    /**
     * View id to parsed data. parse seeds each id from ids.getAll() with emptyView(), so a known
     * id maps to an entry even when nothing was found for it.
     */
    private final Map<Integer, NotificationViewData> notificationData = Maps.newHashMap();
    /**
     * Captures only the digits at the very start of the string: "12 new" gives "12", while "new
     * 12" finds no match because of the ^ anchor.
     */
    private static final Pattern DIGITS = Pattern.compile("(^[\\d]+)");
    /**
     * Stays 0 unless extractCount finds a leading number in the info view's text.
     */
    private int count;
    /**
     * Stays null unless the small-icon entry holds a resource id.
     */
    private Drawable icon;
    private final String appPkg;
    
    /**
     * Private, so instances come only from parse, which fills the map before handing the parser
     * out.
     */
    private NotificationViewParser(String appPkg, final RemoteViews remoteViews,
            final NotificationViewIds notificationViewIds) {
        this.appPkg = appPkg;
        this.remoteViews = remoteViews;
        this.notificationViewIds = notificationViewIds;
    }

    /**
     * Tries the inflated layout first and passes 0 as the notification id recorded by
     * NotificationsDataSharing.
     */
    public static NotificationViewParser parse(String appPkg, final Context context, final RemoteViews remoteViews,
            final NotificationViewIds ids) {
        return parse(appPkg, context, remoteViews, ids, true, 0);
    }

    /**
     * The id is only forwarded to addNotification, where it becomes part of the per-notification
     * key.
     */
    public static NotificationViewParser parse(String appPkg, final Context context, final RemoteViews remoteViews,
            final NotificationViewIds ids, final boolean tryInflatedLayout, int id) {
        final NotificationViewParser parser = new NotificationViewParser(appPkg, remoteViews, ids);
        // Seeding happens before either parse path runs, so a view missing from the layout or the
        // actions still has an empty entry.
        for (int viewId : ids.getAll()) {
            parser.notificationData.put(viewId, NotificationViewData.emptyView());
        }

        boolean parsed;
        if (tryInflatedLayout) {
            boolean remoteParsed;
            ViewGroup viewGroup = null;
            try {
                // Inflates with no parent. reapply then runs the recorded actions on the fresh
                // tree. A root that is not a ViewGroup, or any inflate or apply error, lands in
                // the catch below.
                viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(remoteViews.getLayoutId(), null);
                remoteViews.reapply(context.getApplicationContext(), viewGroup);
                remoteParsed = true;
            } catch (Exception e) {
                logger.d("NotificationViewParser.parse(): Failed to parse notification data from remoteview for pkg [%s] IT PROBABLY USES A CUSTOM NOTIFICATION VIEW THAT WILL NEED MANUAL PARSING",
                        appPkg);
                remoteParsed = false;
            }

            if (remoteParsed) {
                parser.remoteViewParse(viewGroup);
                parsed = true;
            } else {
                // the standard layout failed, so it is reported as not parsed
                parser.reflectionParse();
                parsed = false;
            }
        } else {
            // Without inflation, the reported flag is whatever reflectionParse returns: true
            // unless it threw.
            parsed = parser.reflectionParse();
        }

        // Reported before the count and icon are read. The storing happens on a background thread,
        // and this method does not wait for it.
        NotificationsDataSharing.instance().addNotification(appPkg, parsed, id);
        // Both of these read from the filled map, so they must run after the parse step above.
        parser.extractCount();
        parser.extractSmallIcon();
        
        return parser;
    }

    /**
     * Walks from the given class up through every superclass, collecting declared fields
     * subclass-first, so fields declared on a base action class are found too.
     */
    private static List<Field> getInheritedFields(Class<?> type) {
        List<Field> fields = Lists.newArrayList();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses. Any exception
     * while reading the field yields -1, which remoteViewParse treats as no icon.
     */
    public static Integer getImageResId(ImageView view) {
        Integer id;
        try {
            Field field = view.getClass().getDeclaredField("mResource");
            field.setAccessible(true);
            id = (Integer) field.get(view);
        } catch (final Exception e) {
            logger.d("NotificationViewParser.getImageResId(): failed to get imageview resource id", e);
            id = -1;
        }
        return id;
    }

    public NotificationViewData get(int... ids) {
        return get(false, ids);
    }

    /**
     * Returns the data for the first id, in argument order, that is a key in the map. For example,
     * get(a, b) with only b present returns b's entry. With remove set, only that returned entry
     * is dropped. With no match, or with no ids given, the result is a fresh emptyView(). A seeded
     * id counts as a match even while its entry is still empty.
     */
    public NotificationViewData get(boolean remove, int... ids) {
        synchronized (notificationData) {
            for (int viewId : ids) {
                if (notificationData.containsKey(viewId)) {
                    NotificationViewData result = notificationData.get(viewId);
                    if (remove) {
                        notificationData.remove(viewId);
                    }
                    return result;
                }
            }
        }
        return NotificationViewData.emptyView();
    }

    /**
     * Ids that are not in the map are ignored.
     */
    public void removeViews(int... ids) {
        synchronized (notificationData) {
            for (int viewId : ids) {
                notificationData.remove(viewId);
            }
        }
    }

    /**
     * Copies under the lock, so the returned snapshot does not change with later get(true, ...) or
     * removeViews calls.
     */
    public Map<Integer, NotificationViewData> getData() {
        synchronized (notificationData) {
            return ImmutableMap.copyOf(notificationData);
        }

    }

    public boolean hasView(int viewId) {
        synchronized (notificationData) {
            return notificationData.containsKey(viewId);
        }
    }

    /**
     * An id absent from the map reports EMPTY. A present id reports the type of its stored entry.
     */
    public NotificationViewData.Type getViewType(int viewId) {
        NotificationViewData.Type result;
        synchronized (notificationData) {
            if (notificationData.containsKey(viewId)) {
                result = notificationData.get(viewId).getType();
            } else {
                result = NotificationViewData.Type.EMPTY;
            }
            return result;
        }
    }

    /**
     * Produces one line per entry after a leading newline, for example "viewId{5}={...}". The
     * order follows the hash map's iteration order.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append(NEW_LINE);
        synchronized (notificationData) {
            for (Map.Entry<Integer, NotificationViewData> entry : notificationData.entrySet()) {
                builder.append("viewId").append("{").append(entry.getKey()).append("}").append("=").append("{").append(
                        entry.getValue()).append("}").append(NEW_LINE);
            }
        }
        return builder.toString();
    }

    /**
     * Reads the "mActions" list declared on the runtime RemoteViews class. For each action it
     * reads the inherited fields value, methodName and viewId. Only setText and setImageResource
     * actions are stored, and a later action for the same view id replaces an earlier one. Returns
     * true when the whole walk finishes. On any exception it returns false, and entries stored
     * before the exception stay in the map.
     */
    private boolean reflectionParse() {
        boolean parsed = false;
        Class<?> remoteViewsClass = remoteViews.getClass();
        try {
            Integer viewId = null;
            Object value = null;
            Object actionTag = null;

            for (final Field outerField : remoteViewsClass.getDeclaredFields()) {
                if (outerField.getName().equals("mActions")) {

                    outerField.setAccessible(true);

                    ArrayList<Object> actions = (ArrayList<Object>) outerField.get(remoteViews);
                    for (Object action : actions) {
                        // Reset for each action, so a field missing from one action cannot carry a
                        // value over from the previous action.
                        viewId = null;
                        value = null;
                        actionTag = null;
                        for (final Field innerField : NotificationViewParser.getInheritedFields(action.getClass())) {
                            innerField.setAccessible(true);
                            if (innerField.getName().equals("value")) {
                                value = innerField.get(action);
                            } else if (innerField.getName().equals("methodName")) {
                                actionTag = innerField.get(action);
                            } else if (innerField.getName().equals("viewId")) {
                                viewId = innerField.getInt(action);
                            }
                        }
                        // equals is called on the literal, so a null or non-string methodName
                        // simply fails to match.
                        if ("setText".equals(actionTag)) {
                            // toString reduces the text to a plain String, unlike remoteViewParse,
                            // which keeps the TextView's CharSequence.
                            notificationData.put(viewId, NotificationViewData.textView(value.toString()));
                        } else if ("setImageResource".equals(actionTag)) {
                            // Unboxes the stored Integer into the resource id.
                            notificationData.put(viewId, NotificationViewData.resourceId((int) value));
                        }
                    }
                }
            }
            parsed = true;
        } catch (final Exception e) {
            logger.e("NotificationViewParser.reflectionParse(): Error extracting data from notification remoteview", e);
        }
        return parsed;
    }

    /**
     * Looks up each id supplied by NotificationViewIds in the inflated tree. For the text ids it
     * stores a TextView's text. A view that is missing or of another class leaves the seeded empty
     * entry in place.
     */
    private void remoteViewParse(ViewGroup view) {
        View subView;
        subView = view.findViewById(notificationViewIds.getTitleId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getTitleId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getTextId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getTextId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInfoId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInfoId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getSubTextId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getSubTextId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getBigSummaryId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getBigSummaryId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getBigTitleId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getBigTitleId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getBigContentTitleId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getBigContentTitleId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getBigContentTextId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getBigContentTextId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxTitleId());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxTitleId(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent1Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent1Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent2Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent2Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent3Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent3Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent4Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent4Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent5Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent5Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent6Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent6Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent7Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent7Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent8Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent8Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent9Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent9Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        subView = view.findViewById(notificationViewIds.getInboxEvent10Id());
        if (subView instanceof TextView) {
            notificationData.put(notificationViewIds.getInboxEvent10Id(), NotificationViewData.textView(((TextView) subView).getText()));
        }
        // The small icon is stored only when getImageResId returns something other than -1, so a
        // failed read keeps the entry empty.
        subView = view.findViewById(notificationViewIds.getSmallIconId());
        if (subView instanceof ImageView) {
            int resourceId = getImageResId((ImageView) subView);
            if (resourceId != -1) {
                notificationData.put(notificationViewIds.getSmallIconId(), NotificationViewData.resourceId(resourceId));
            }
        }
        
    }
    
    /**
     * Any entry equal to emptyView() counts as absent. Title precedence is title, then big content
     * title, then inbox title. Inbox events 1 to 10 that are non-empty are joined with newlines in
     * that order and also collected into events. Example: events "a" and "b", big content text "X"
     * and sub text "s" give body "X". Without "X" the body is "a\nb". With neither, the body is
     * the text view's text, and without that "s".
     */
    @Nonnull
    public NotificationText extractText() {
        
        // body gathers the inbox events, and eventData first holds the big content text. The two
        // may swap below, and the one that is not chosen becomes the fallback.
        CharSequence body = null;
        CharSequence eventData = null;
        CharSequence title = null;
        NotificationText text = new NotificationText();
        // grab information from a collection of views, favor information
        // with larger amounts of text.
        if (!notificationData.isEmpty()) {

            if (!get(notificationViewIds.getBigContentTextId()).equals(NotificationViewData.emptyView())) {
                eventData = get(notificationViewIds.getBigContentTextId()).getText();
            }

            if (!get(notificationViewIds.getTitleId()).equals(NotificationViewData.emptyView())) {
                title = get(notificationViewIds.getTitleId()).getText();
            } else if (!get(notificationViewIds.getBigContentTitleId()).equals(NotificationViewData.emptyView())) {
                title = get(notificationViewIds.getBigContentTitleId()).getText();
            } else if (!get(notificationViewIds.getInboxTitleId()).equals(NotificationViewData.emptyView())) {
                title = get(notificationViewIds.getInboxTitleId()).getText();
            }
            
            // The first non-empty event starts body, and each later one is appended after a
            // newline. TextUtils.concat keeps any styling spans on the joined text.
            if (!get(notificationViewIds.getInboxEvent1Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent1Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = str;
                    text.events.add(str.toString());
                }
            }

            if (!get(notificationViewIds.getInboxEvent2Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent2Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }

            }

            if (!get(notificationViewIds.getInboxEvent3Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent3Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }

            if (!get(notificationViewIds.getInboxEvent4Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent4Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }
            if (!get(notificationViewIds.getInboxEvent5Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent5Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }

            if (!get(notificationViewIds.getInboxEvent6Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent6Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }

            if (!get(notificationViewIds.getInboxEvent7Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent7Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }

            if (!get(notificationViewIds.getInboxEvent8Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent8Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }
            if (!get(notificationViewIds.getInboxEvent9Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent9Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }
            if (!get(notificationViewIds.getInboxEvent10Id()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getInboxEvent10Id()).getText();
                if (!TextUtils.isEmpty(str)) {
                    body = body == null ? str : TextUtils.concat(body, NEW_LINE, str);
                    text.events.add(str.toString());
                }
            }

            // the big content text becomes the body, the inbox events become the fallback
            if (!TextUtils.isEmpty(eventData)) {
                // Example: body "a\nb" and big content text "X" become body "X" with "a\nb" kept
                // as the fallback.
                CharSequence events = body;
                body = eventData;
                eventData = events;
            } else {
                // A big content text that is empty but not null is dropped here too, so only sub
                // text can set the fallback below.
                eventData = null;
            }

            // with neither big content text nor inbox events, the text view's text is the body
            if (TextUtils.isEmpty(body) && !get(notificationViewIds.getTextId()).equals(NotificationViewData.emptyView())) {
                body = get(notificationViewIds.getTextId()).getText();
            }

            // Sub text is added only to the fallback: for example, fallback "a\nb" plus sub text
            // "s" gives "a\nb\ns". It shows as the body only when the body ends up empty.
            if (!get(notificationViewIds.getSubTextId()).equals(NotificationViewData.emptyView())) {
                final CharSequence str = get(notificationViewIds.getSubTextId()).getText();
                if (!TextUtils.isEmpty(str)) {
                    if (eventData == null) {
                        eventData = str;
                    } else {
                        // Converting to String here drops any styling spans on the fallback.
                        eventData = eventData.toString() + NEW_LINE + str;
                    }
                }
            }

            
        }
        // With no title view found, the title stays "".
        if (title != null) {
            text.title = title;
        }
        // An empty body gives way to the fallback, which may itself be empty text. With no
        // fallback either, the body stays "".
        if (!TextUtils.isEmpty(body)) {
            text.body = body;
        } else if (eventData != null) {
            text.body = eventData;
        }
        
        return text;
    }
    
    /**
     * Trims the info text and parses its leading digits: "  3 more" gives 3. Any exception, such
     * as a digit run too large for an int or text that is null, is swallowed and leaves count
     * unchanged at 0.
     */
    private void extractCount() {
        try {
            String data = get(notificationViewIds.getInfoId()).getText().toString();
            if (!TextUtils.isEmpty(data)) {
                data = data.trim();
                Matcher m = DIGITS.matcher(data);
                if (m.find()) {
                    count = Integer.parseInt(m.group(1));
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Resolves the icon through PackageToolBox from the app's package and the stored resource id.
     * Any other entry type leaves icon null.
     */
    private void extractSmallIcon() {
        if (get(notificationViewIds.getSmallIconId()).getType() == NotificationViewData.Type.RESOURCE_ID) {
            this.icon = PackageToolBox.get().getIcon(appPkg, get(notificationViewIds.getSmallIconId()).getResId());
        }
    }

    public static final class NotificationText {
        private CharSequence title = "";
        private CharSequence body = "";
        private List<String> events = Lists.newArrayList();

        @Nonnull
        public CharSequence getTitle() {
            return title;
        }
    
        @Nonnull
        public CharSequence getBody() {
            return body;
        }
    
    
        @Nonnull
        public List<String> getEvents() {
            // Returns an immutable copy, so callers cannot add to the internal list.
            return ImmutableList.copyOf(events);
        }
    }

    /**
     * 0 when the info view's text has no leading number.
     */
    public int getCount() {
        return count;
    }

    /**
     * Null unless extractSmallIcon found a resource-id entry.
     */
    @Nullable
    public Drawable getSmallIcon() {
        return icon;
    }
}
