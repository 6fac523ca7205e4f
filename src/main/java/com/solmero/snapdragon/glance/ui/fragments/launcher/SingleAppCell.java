/*
 * Represents one launchable activity as a launcher grid cell: it builds the cell's icon, label and
 * notification badge, and starts the component when tapped. Instances come only from the static
 * create methods, which set the component and, where given, the label, activity name and icon
 * resource. getView inflates or recycles a CellView and builds the scaled icon once, on its first
 * call. It then applies the label, drag and badge flags that setters such as updateBadge,
 * showLabel and setDraggable only store. The holder of the latest bound view is kept so that badge
 * changes can reach it, and two cells are equal when their component names match.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.util.BitmapUtil;
import com.solmero.snapdragon.glance.util.PackageToolBox;

public class SingleAppCell implements AppCell {

    private final PackageToolBox packageToolBox;
    private final LayoutInflater inflater;

    private final int iconWidth;
    private final int iconHeight;
    private int iconDensity;

    private boolean draggable;
    private final Context context;
    private final int rootLayoutId;

    private boolean badgeDisabled;
    private boolean showLabel;
    private final DisplayMetrics displayMetrics;

    private ComponentName componentName;
    private Drawable icon;
    private String label;
    /**
     * Boxed so that null means no count has been reported yet; a null, zero or negative count
     * hides the count text.
     */
    private Integer count;
    private String activityName;
    private String appName;
    /**
     * A value of zero or below means no explicit icon resource, so getIcon falls back to the
     * package's application icon.
     */
    private int iconResource;
    /**
     * Holder of the view most recently bound by getView; it is null until the first bind, which
     * drawBadge and disableBadge check before touching any views.
     */
    private ViewHolder viewHolder;

    /**
     * Builds a cell for a known activity; the label is stored as appName, so getAppName won't
     * query the package, and isCompact picks the compact layout.
     */
    static SingleAppCell create(Context context, boolean isCompact, String packageName, String activityName,
                                String label, int iconResource, int iconWidth, int iconHeight, int iconDensity,
                                DisplayMetrics displayMetrics, boolean draggable) {
        SingleAppCell singleAppCell = new SingleAppCell(
                context, isCompact, iconWidth, iconHeight, iconDensity, displayMetrics, draggable);
        singleAppCell.activityName = activityName;
        singleAppCell.appName = label;
        singleAppCell.iconResource = iconResource;
        singleAppCell.componentName = new ComponentName(packageName, activityName);
        return singleAppCell;
    }

    /**
     * Same as the full factory, with the regular, non-compact layout.
     */
    static SingleAppCell create(Context context, String packageName, String activityName,
                                String label, int iconResource, int iconWidth, int iconHeight, int iconDensity,
                                DisplayMetrics displayMetrics, boolean draggable) {
        return create(
                context, false, packageName, activityName, label, iconResource, iconWidth, iconHeight,
                iconDensity, displayMetrics, draggable);
    }

    /**
     * Builds a cell from a component alone; appName, activityName and iconResource stay unset, so
     * getIcon uses the application icon, getAppName looks the name up by package and
     * getActivityName returns null.
     */
    static SingleAppCell create(
            Context context, ComponentName componentName, int iconWidth, int iconHeight,
            int iconDensity, DisplayMetrics displayMetrics, boolean draggable) {
        SingleAppCell singleAppCell = new SingleAppCell(
                context, false, iconWidth, iconHeight, iconDensity, displayMetrics, draggable);
        singleAppCell.componentName = componentName;
        return singleAppCell;
    }

    private SingleAppCell(Context context, boolean isCompact, int iconWidth, int iconHeight,
                          int iconDensity, DisplayMetrics displayMetrics, boolean draggable) {
        this.context = context;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.iconDensity = iconDensity;
        this.displayMetrics = displayMetrics;
        this.draggable = draggable;
        packageToolBox = PackageToolBox.get();
        inflater = LayoutInflater.from(context);
        // The layout is fixed at construction, so a cell can't switch between compact and regular
        // later.
        rootLayoutId = isCompact ?
                    R.layout.launcher_cell_app_compact :
                    R.layout.launcher_cell_app;
    }

    @Override
    public View getView(View v, ViewGroup root) {
        CellView cellView = (CellView) v;
        // A null view means there is nothing to recycle, so a new cell is inflated and its child
        // views are stored in a holder on the tag, letting recycled views skip the lookups.
        if (cellView == null) {
            cellView = (CellView) inflater.inflate(rootLayoutId, null);
            TextView iconView = (TextView) cellView.findViewById(R.id.launcher_icon_view);
            TextView notificationCount = (TextView) cellView.findViewById(R.id.notification_count);
            View badgeView = cellView.findViewWithTag(context.getString(R.string.tag_badge));
            viewHolder = new ViewHolder(iconView, notificationCount, badgeView);
            cellView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) v.getTag();
        // The icon is built once per cell and reused; the name is loaded along with it on that
        // first pass, whether or not labels are shown.
        if (icon == null) {
            icon = getIcon();
            label = getAppName();
        }
        // When labels are off the cached label is dropped, so turning them back on loads the name
        // again.
        if (showLabel) {
            if (label == null) { // Avoid fetching the app name unless required
                label = getAppName();
            }
        } else label = null;
        viewHolder.iconView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        viewHolder.iconView.setText(label);
        // Drag and badge flags are reapplied on every bind, so setter changes appear on the next
        // getView.
        cellView.setCanDrag(draggable);
        if (!badgeDisabled) {
            // The badge container is shown whenever badges are enabled; drawBadge then decides
            // whether the count text inside it is visible.
            viewHolder.badge.setVisibility(View.VISIBLE);
            drawBadge();
        } else viewHolder.badge.setVisibility(View.GONE);
        return cellView;
    }

    @Override
    public Drawable getIcon() {
        Bitmap iconBitmap;
        // A positive resource id selects that icon from the package at iconDensity; otherwise the
        // app's default icon is used. Either one is scaled to iconWidth by iconHeight.
        if (iconResource > 0) {
            Drawable drawable = packageToolBox.getFullResIcon(componentName.getPackageName(), iconResource, iconDensity);
            iconBitmap = BitmapUtil.createLauncherIconBitmap(
                    drawable, iconWidth, iconHeight, displayMetrics);
        } else {
            iconBitmap = BitmapUtil.createLauncherIconBitmap(
                    packageToolBox.getApplicationIcon(componentName.getPackageName()),
                    iconWidth, iconHeight, displayMetrics);
        }
        // Each call builds a new bitmap; getView caches the result in icon.
        return new BitmapDrawable(context.getResources(), iconBitmap);
    }

    @Override
    public String getAppName() {
        return appName != null ? appName : packageToolBox.getAppName(componentName.getPackageName());
    }

    private void drawBadge() {
        if (viewHolder != null) {
            // The count text is hidden for a missing, zero or negative count, or when badges are
            // off; INVISIBLE keeps its space in the layout.
            if (count == null || count <= 0 || badgeDisabled) viewHolder.count.setVisibility(View.INVISIBLE);
            else {
                // Counts above MAX_BADGE_COUNT show the formatted cap string instead of the
                // number, so a count one past the cap displays the cap text.
                if (count > MAX_BADGE_COUNT) viewHolder.count.setText(context.getString(R.string.launcher_badge_count_too_big, MAX_BADGE_COUNT));
                else viewHolder.count.setText(String.valueOf(count));
                viewHolder.count.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean hasBadge() {
       // Uses the same rule as drawBadge for when the count is shown.
       return count != null && count > 0 && !badgeDisabled;
    }

    @Override
    public void onCellClicked(View v, ViewGroup root) {
        packageToolBox.launchComponent(componentName);
    }

    @Override
    public void disableBadge(boolean disableBadge) {
        // Applied at once to the last bound view, if there is one; the count text waits for
        // drawBadge on the next getView.
        badgeDisabled = disableBadge;
        if (viewHolder != null) {
            viewHolder.badge.setVisibility(badgeDisabled ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void showLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    @Override
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public CellType getType() {
        return CellType.APP;
    }

    @Override
    public String getPackage() {
       return componentName.getPackageName();
    }

    @Override
    public void updateBadge(int count) {
        // Only stores the value, which reaches the screen on the next getView.
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SingleAppCell that = (SingleAppCell) o;
        // Identity rests only on the component, so cells for the same activity with different
        // labels or icons are equal; hashCode uses the same field.
        return componentName.equals(that.componentName);
    }

    @Override
    public int hashCode() {
        return componentName.hashCode();
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    private static final class ViewHolder {

        final TextView iconView;
        final TextView count;
        final View badge;

        private ViewHolder(TextView iconView, TextView count, View badge) {
            this.iconView = iconView;
            this.count = count;
            this.badge = badge;
        }

        @Override
        public String toString() {
            return SingleAppCell.class.getSimpleName();
        }
    }
}
