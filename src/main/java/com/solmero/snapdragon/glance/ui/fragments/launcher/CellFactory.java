package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.contacts.ContactMethod;
import com.solmero.snapdragon.glance.data.contacts.ContactsDbQuery;
import com.solmero.snapdragon.glance.persist.LauncherUserApp;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.List;

/**
 * Makes the {@link LauncherCell}s: apps by package or launcher activity, contacts by number and
 * method or by contact id, and the "add" item.
 */
public class CellFactory {

    private final Context context;
    private final ContactsDbQuery contactsDbQuery;
    private final PackageToolBox packageToolBox;
    private final UserPreferences userPrefs;
    private final boolean draggable;
    private final int iconSize;
    private final int iconDensity;
    private final DisplayMetrics displayMetrics;

    private CellFactory(Context context, ContactsDbQuery contactsDbQuery, PackageToolBox packageToolBox,
                        UserPreferences userPrefs, boolean draggable) {
        this.context = context;
        this.contactsDbQuery = contactsDbQuery;
        this.packageToolBox = packageToolBox;
        this.userPrefs = userPrefs;
        this.draggable = draggable;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.iconSize = (int) context.getResources().getDimension(R.dimen.launcher_icon_size);
        this.iconDensity = displayMetrics.densityDpi;
    }

    /**
     * @param draggable whether the cells made may be dragged
     */
    public static CellFactory create(Context context, ContactsDbQuery contactsDbQuery,
                                     PackageToolBox packageToolBox, UserPreferences userPrefs,
                                     boolean draggable) {
        return new CellFactory(context, contactsDbQuery, packageToolBox, userPrefs, draggable);
    }

    /**
     * A package with several launcher activities gives an {@link AppGroupCell} whose popup lists
     * them, any other a {@link SingleAppCell}.
     *
     * @return the cell, or null if the package has no launcher activity
     */
    public AppCell createAppCell(String packageName) {
        final List<ResolveInfo> activities = packageToolBox.getActivitiesForPackage(packageName);
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        if (activities.size() == 1) {
            return createAppCell(activities.get(0));
        }

        final List<LauncherCell> cells = Lists.newArrayList();
        final List<Drawable> icons = Lists.newArrayList();
        final ActionsPopUp popUp = new ActionsPopUp.Builder()
                .setContext(context)
                .setTitle(packageToolBox.getAppName(packageName))
                .setOutsideTouchable(true)
                .createActionsPopUp();
        for (ResolveInfo activity : activities) {
            final SingleAppCell cell = createAppCell(activity);
            final Drawable icon = cell.getIcon();
            // The item's action id is the cell's index, which AppGroupCell opens on a click.
            popUp.addActionItem(new ActionsPopUp.Item(icon, cell.getAppName(), cells.size()));
            cells.add(cell);
            icons.add(icon);
        }

        final AppGroupIcon groupIcon = new AppGroupIcon(context, iconSize);
        groupIcon.addIcons(icons);
        groupIcon.render();
        return AppGroupCell.create(context, new BitmapDrawable(context.getResources(), groupIcon.getIcon()),
                popUp, cells, packageName, draggable);
    }

    /**
     * A cell for one launcher activity.
     */
    SingleAppCell createAppCell(ResolveInfo activity) {
        final SingleAppCell cell = SingleAppCell.create(context, activity.activityInfo.packageName,
                activity.activityInfo.name, packageToolBox.getAppName(activity),
                activity.activityInfo.getIconResource(), iconSize, iconSize, iconDensity,
                displayMetrics, draggable);
        cell.showLabel(userPrefs.showAppLabels());
        return cell;
    }

    /**
     * The cell of a stored favourite: its launcher activity, or for a group the whole package.
     *
     * @return the cell, or null if the app or activity is gone
     */
    AppCell createAppCell(LauncherUserApp userApp) {
        if (userApp.getCellType() == CellType.APP_GROUP) {
            return createAppCell(userApp.getPkg());
        }
        final List<ResolveInfo> activities = packageToolBox.getActivitiesForPackage(userApp.getPkg());
        if (activities != null) {
            for (ResolveInfo activity : activities) {
                if (activity.activityInfo.name.equals(userApp.getActivityName())) {
                    return createAppCell(activity);
                }
            }
        }
        return null;
    }

    /**
     * A contact reached by a number: PHONE calls it, SMS writes to it.
     */
    ContactCell createContactCell(String number, ContactMethod contactMethod) {
        return ContactCell.create(context, number, contactMethod, userPrefs.dialImmediately(),
                contactsDbQuery, draggable);
    }

    /**
     * A contact chosen in the contacts picker; a click opens it.
     */
    ContactCell createDirectContactCell(long contactId) {
        return ContactCell.create(context, contactId, contactsDbQuery, draggable);
    }

    LauncherCell createAddUserItemCell() {
        return AddUserItemCell.create(context, context.getResources().getDrawable(R.drawable.add));
    }
}
