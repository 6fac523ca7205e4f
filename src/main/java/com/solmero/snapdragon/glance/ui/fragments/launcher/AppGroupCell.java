/*
 * Shows several launcher cells as one icon. Clicking it dims the clicked view and opens an
 * ActionsPopUp, for which this object is both the item-click and the dismiss listener. A popup
 * item click is forwarded to the member cell whose index equals the reported id, and dismissal
 * undims the view. The member list is copied on construction and again on every getCells call, and
 * equality depends on that list alone.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.R;

import java.util.List;

public class AppGroupCell implements AppCell,
        ActionsPopUp.OnActionsPopUpItemClickListener,
        ActionsPopUp.OnActionsPopUpDismissListener {

    private final LayoutInflater inflater;
    private final Drawable icon;
    private final List<LauncherCell> cells;
    private final ActionsPopUp popUp;
    private boolean itemsLongClickable;
    private View clickedView;
    private boolean draggable;
    private final String packageName;

    private AppGroupCell(Context context, Drawable icon, ActionsPopUp popUp, List<LauncherCell> cells, String packageName, boolean draggable) {
        this.icon = icon;
        this.packageName = packageName;
        this.draggable = draggable;
        // Copying keeps later changes to the caller's list from altering this group.
        this.cells = Lists.newArrayList(cells);
        this.popUp = popUp;
        // The popup holds one listener of each kind, so registering here replaces any listener set
        // earlier.
        this.popUp.setOnActionItemClickListener(this);
        this.popUp.setOnDismissListener(this);
        this.inflater = LayoutInflater.from(context);
    }

    static AppGroupCell create(Context context, Drawable icon, ActionsPopUp popUp, List<LauncherCell> cells, String packageName, boolean draggable) {
        return new AppGroupCell(context, icon, popUp, cells, packageName, draggable);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final CellView view;

        if (convertView == null) {
            view = (CellView) inflater.inflate(R.layout.launcher_cell, null);
            holder = new ViewHolder((TextView) view.findViewById(R.id.launcher_icon_view));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = (CellView) convertView;
        }

        // Drag permission and icon are reapplied on each call so a recycled view reflects this
        // group's current draggable flag.
        view.setCanDrag(draggable);

        holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        return view;
    }

    @Override
    public CellType getType() {
        return CellType.APP_GROUP;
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
        // Kept so the dismiss callback can restore this view's alpha.
        clickedView = view;
        // The view stays dimmed while the popup is open. onActionsPopUpDismiss restores it.
        clickedView.setAlpha(0.4f);
        // Passing true shows an arrow; ActionsPopUp.show opens above or below the view, whichever
        // side has more screen space.
        popUp.show(view, true);
    }

    public List<LauncherCell> getCells() {
        // ImmutableList.copyOf rejects null elements, so a null member cell makes this throw.
        return ImmutableList.copyOf(cells);
    }

    @Override
    public String getPackage() {
        return packageName;
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public void updateBadge(int count) {
    }

    @Override
    public String getActivityName() {
        return null;
    }

    public void closePopUp() {
        // The isShowing check makes this a no-op when the popup is already closed.
        if (popUp != null && popUp.isShowing()) popUp.dismiss();
    }

    boolean isItemsLongClickable() {
        return itemsLongClickable;
    }

    @Override
    public void onActionsPopUpItemClick(ActionsPopUp source, View view, int position) {
        // The id reported by the popup is used directly as an index into cells, so item ids must
        // run from 0 to size minus 1 in cell order. An id out of range throws
        // IndexOutOfBoundsException. The member receives the popup's anchor view and a null
        // parent.
        cells.get(position).onCellClicked(source.getAnchor(), null);
    }

    @Override
    public void onActionsPopUpDismiss() {
        // Clearing clickedView means a later dismiss without a new click changes nothing.
        if (clickedView != null && clickedView.getAlpha() < 1.0f) {
            clickedView.setAlpha(1.0f);
        }
        clickedView = null;
    }

    @Override
    public void showLabel(boolean show) {
    }

    @Override
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    void setItemsLongClickable(boolean itemsLongClickable) {
        this.itemsLongClickable = itemsLongClickable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppGroupCell that = (AppGroupCell) o;

        // Icon, package name and draggable state play no part, and hashCode uses the same list, so
        // the two stay consistent.
        if (!cells.equals(that.cells)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return cells.hashCode();
    }

    private static final class ViewHolder {
        private TextView textView;

        private ViewHolder(TextView textView) {
            this.textView = textView;
        }

        @Override
        public String toString() {
            return AppGroupCell.class.getSimpleName();
        }
    }
}
