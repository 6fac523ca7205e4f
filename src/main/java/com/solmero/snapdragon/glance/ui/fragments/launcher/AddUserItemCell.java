/*
 * Supplies an inert launcher cell built through the static factory from a context and an icon.
 * getView either inflates a new cell layout or reuses a recycled one, caching its text view in a
 * ViewHolder kept in the view's tag. Every LauncherCell callback except getView and getType is
 * empty, and hasBadge always returns false.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;

/**
 * A launcher cell that shows only a dimmed icon and the word "Add". It cannot be dragged and
 * ignores clicks, labels, badges and drag changes.
 */
class AddUserItemCell implements LauncherCell {

    private final LayoutInflater inflater;
    private final Drawable icon;

    private AddUserItemCell(Context context, Drawable icon) {
        this.icon = icon;
        this.inflater = LayoutInflater.from(context);
    }

    static AddUserItemCell create(Context context, Drawable icon) {
        return new AddUserItemCell(context, icon);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final CellView view;

        // A null convertView means there is nothing to recycle, so a fresh layout is inflated and
        // tagged. Otherwise the tag is cast to this class's ViewHolder, which fails if the view
        // was tagged by another cell class.
        if (convertView == null) {
            view = (CellView) inflater.inflate(R.layout.launcher_cell, null);
            holder = new ViewHolder((TextView) view.findViewById(R.id.launcher_icon_view));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = (CellView) convertView;
        }

        // Drag state, icon, text and alpha are set on every call, so a recycled view keeps none of
        // its previous settings.
        view.setCanDrag(false);
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        holder.textView.setText(R.string.launcher_add_user_item);
        holder.textView.setAlpha(0.45f);

        return view;
    }

    @Override
    public void showLabel(boolean show) {
    }

    @Override
    public CellType getType() {
        return CellType.ADD_USER_ITEM;
    }

    @Override
    public boolean hasBadge() {
        return false;
    }

    @Override
    public void disableBadge(boolean disable) {
    }

    @Override
    public void onCellClicked(View view, ViewGroup parent) {
    }

    @Override
    public void setDraggable(boolean draggable) {

    }

    private static final class ViewHolder {
        private TextView textView;

        private ViewHolder(TextView textView) {
            this.textView = textView;
        }

        @Override
        public String toString() {
            return AddUserItemCell.class.getSimpleName();
        }
    }
}
