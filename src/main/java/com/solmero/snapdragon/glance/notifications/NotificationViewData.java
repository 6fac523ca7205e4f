/*
 * Describes what one notification view should show: nothing, a text, a resource id or a drawable.
 * Each static factory sets the type tag and only its matching payload, and the other payload
 * fields keep their defaults (0 or null). No setters exist, so callers should switch on getType
 * before reading a getter.
 */
package com.solmero.snapdragon.glance.notifications;

import android.graphics.drawable.Drawable;

public class NotificationViewData {
    private final Type type;
    private int resId;
    private CharSequence text;
    private Drawable drawable;

    private NotificationViewData() {
        this.type = Type.EMPTY;
    }

    private NotificationViewData(CharSequence text) {
        this.type = Type.TEXT;
        this.text = text;
    }

    private NotificationViewData(int resId) {
        this.type = Type.RESOURCE_ID;
        this.resId = resId;
    }

    public NotificationViewData(Drawable drawable) {
        this.type = Type.DRAWABLE;
        this.drawable = drawable;
    }

    public static NotificationViewData drawable(Drawable drawable) {
        return new NotificationViewData(drawable);
    }

    public static NotificationViewData emptyView() {
        return new NotificationViewData();
    }

    public static NotificationViewData textView(CharSequence text) {
        return new NotificationViewData(text);
    }

    public static NotificationViewData resourceId(int resId) {
        return new NotificationViewData(resId);
    }

    public Type getType() {
        return type;
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Returns 0 unless this value was built through resourceId.
     */
    public int getResId() {
        return resId;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Equality and hash use only the type tag. Two text values with different strings therefore
     * compare equal and land in the same hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationViewData that = (NotificationViewData) o;

        return type == that.type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotificationViewData{");
        sb.append("type=").append(type);
        sb.append(", resId=").append(resId);
        sb.append(", text='").append(text).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public enum Type {EMPTY, TEXT, RESOURCE_ID, DRAWABLE}
}
