/*
 * Holds a fixed copy of a launcher cell's type, package and activity name, read from an AppCell.
 */
package com.solmero.snapdragon.glance.persist;

import com.solmero.snapdragon.glance.ui.fragments.launcher.AppCell;
import com.solmero.snapdragon.glance.ui.fragments.launcher.CellType;

public class LauncherUserApp {
    private final CellType cellType;
    private final String pkg;
    private final String activityName;

    /**
     * Each getter on the cell is called once, here. The getters below return these stored values
     * and do not query the cell again.
     */
    public LauncherUserApp(final AppCell cell) {
        this.cellType = cell.getType();
        this.pkg = cell.getPackage();
        this.activityName = cell.getActivityName();
    }

    public CellType getCellType() {
        return cellType;
    }

    public String getPkg() {
        return pkg;
    }

    public String getActivityName() {
        return activityName;
    }
}
