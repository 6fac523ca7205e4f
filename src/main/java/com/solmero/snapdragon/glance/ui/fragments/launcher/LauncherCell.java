package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.view.View;
import android.view.ViewGroup;

/**
 * An item of a {@link LauncherGrid}: an app, a group of apps, a contact or the "add" item.
 */
public interface LauncherCell {

    /**
     * Get the view showing this cell, reusing convertView where it fits.
     */
    public View getView(View convertView, ViewGroup parent);

    public void showLabel(boolean showLabel);

    public CellType getType();

    public boolean hasBadge();

    public void disableBadge(boolean disableBadge);

    /**
     * Called when the cell's view is clicked.
     */
    public void onCellClicked(View cellView, ViewGroup parent);

    public void setDraggable(boolean draggable);
}
