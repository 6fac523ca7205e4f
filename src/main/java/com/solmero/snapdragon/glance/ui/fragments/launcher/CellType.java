package com.solmero.snapdragon.glance.ui.fragments.launcher;

/**
 * The kinds of {@link LauncherCell}. Stored by name.
 */
public enum CellType {
    APP, APP_GROUP, CONTACT, DIRECT_CONTACT, ADD_USER_ITEM
}
