/*
 * Shows the apps or the contacts banned from predictions in a list dialog, picked by the
 * preference key "banned_apps" or "banned_contacts", with an icon, title and checkbox per row.
 * onPrepareDialogBuilder loads the matching set from UserPreferences into the field banned, turns
 * each entry into an Item, sorts the Items by title and hands them to BannedAdapter. Each row's
 * checkbox adds its entry to that same set or removes it, and OK passes the set to the matching
 * save method. A null Item stands for an empty list and is drawn as a single "no banned entries"
 * row.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.contacts.ContactInfo;
import com.solmero.snapdragon.glance.data.contacts.ContactsDbQuery;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.fragments.launcher.AppGroupCell;
import com.solmero.snapdragon.glance.ui.fragments.launcher.CellFactory;
import com.solmero.snapdragon.glance.ui.fragments.launcher.CellType;
import com.solmero.snapdragon.glance.ui.fragments.launcher.LauncherCell;
import com.solmero.snapdragon.glance.util.BitmapUtil;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BannedPredictionPreference extends MultiSelectListPreference {

    private final Context context;
    private final PackageToolBox packageToolBox;
    private final ContactsDbQuery contactsDbQuery;
    private final LayoutInflater layoutInflater;
    /**
     * Side length in pixels of scaled contact photos, from the launcher icon dimension truncated
     * to int.
     */
    private final int contactPhotoSize;
    private final Bitmap unknownContactPhoto;
    private final CellFactory cellFactory;

    /**
     * Set edited by the open dialog, holding package names or contact lookup keys; reassigned on
     * each dialog preparation, changed by row checkboxes and saved by OK.
     */
    private Set<String> banned;

    public BannedPredictionPreference(Context context) {
        this(context, null);
    }

    public BannedPredictionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.packageToolBox = PackageToolBox.get();
        this.contactsDbQuery = ContactsDbQuery.createContactsDbQuery(context);
        this.layoutInflater = LayoutInflater.from(context);
        this.contactPhotoSize = (int) context.getResources().getDimension(R.dimen.launcher_icon_size);
        this.unknownContactPhoto = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.unknown_contact)).getBitmap();
        this.cellFactory = CellFactory.create(getContext(), contactsDbQuery, packageToolBox, UserPreferences.get(), true);

        updateSummary();
    }

    private void updateSummary() {
        // no-op
    }

    /**
     * One dialog row: type selects CONTACT or APP rendering, title is shown and sorted on, and
     * object is the package name or lookup key kept in banned.
     */
    private static final class Item {

        private final static int CONTACT = 0;
        private final static int APP = 1;

        private final int type;
        private final Drawable icon;
        private final String title;
        private final String object;

        Item(int type, Drawable icon, String title, String object) {
            this.type = type;
            this.icon = icon;
            this.title = title;
            this.object = object;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Stays false in the empty state, which then gets a lone OK that only dismisses.
        boolean showOkButton = false;

        if ("banned_apps".equals(getKey())) {
            this.banned = UserPreferences.get().loadBannedApps();
        }

        if ("banned_contacts".equals(getKey())) {
            this.banned = UserPreferences.get().loadBannedContacts();
        }

        final List<Item> items = Lists.newArrayList();

        // With an empty set, a single null Item becomes the placeholder row and no sorting is
        // done.
        if (banned.isEmpty()) {
            items.add(null);
        } else {

            if ("banned_apps".equals(getKey())) {

                // Iterates a sorted copy, so entries can be removed from banned inside the loop
                // without a ConcurrentModificationException.
                for (final String packageName : new TreeSet<String>(banned)) {

                    final String title = packageToolBox.getAppName(packageName);

                    // A package left out here is also missing from the set that OK later saves.
                    if (title == null) {
                        // No app name for this package; drop it from the banned set.
                        banned.remove(packageName);
                        continue;
                    }

                    final LauncherCell cell = cellFactory.createAppCell(packageName);

                    // An app-group cell from the factory supplies its group icon; otherwise, and
                    // also when createAppCell returns null, the package's own application icon is
                    // used.
                    Drawable icon = cell != null && cell.getType() == CellType.APP_GROUP
                            ? ((AppGroupCell) cell).getIcon()
                            : packageToolBox.getApplicationIcon(packageName);

                    items.add(new Item(Item.APP, icon, title, packageName));
                }

                // OK is offered only if some package passed the name check; if all were dropped,
                // the placeholder row is added instead.
                showOkButton = !banned.isEmpty();

                if (!showOkButton) {
                    items.add(null);
                }
            } else {
                showOkButton = true;
            }

            if ("banned_contacts".equals(getKey())) {

                // Every lookup key gets a row; a key with no ContactInfo shows the raw key as
                // title and the fallback photo.
                for (final String contactLookupKey : banned) {

                    final ContactInfo contactInfo = contactsDbQuery.getContactInfo(contactLookupKey);

                    if (contactInfo != null) {
                        items.add(new Item(Item.CONTACT, getContactIcon(contactInfo),
                                contactInfo.getName(), contactLookupKey));
                    } else {
                        items.add(new Item(Item.CONTACT, getContactIcon(null),
                                contactLookupKey, contactLookupKey));
                    }
                }
            }

            // String.compareTo is case-sensitive, so "Zed" sorts before "alpha" because 'Z' is 90
            // and 'a' is 97.
            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return lhs.title.compareTo(rhs.title);
                }
            });
        }

        // No row click listener is given; entries are toggled only through each row's checkbox.
        builder.setAdapter(new BannedAdapter(items), null);
        builder.setTitle(getTitle());
        if (showOkButton) {
            // OK saves the edited set through the save method for the current key; Cancel only
            // dismisses and calls no save method.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getKey().equals("banned_apps")) {
                        UserPreferences.get().saveBannedApps(banned);
                    }
                    if (getKey().equals("banned_contacts")) {
                        UserPreferences.get().saveBannedContacts(banned);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        updateSummary();
    }

    /**
     * Builds a square icon of contactPhotoSize pixels from the contact's thumbnail, or from
     * unknownContactPhoto when contactInfo is null or Util returns no bitmap.
     */
    private Drawable getContactIcon(ContactInfo contactInfo) {
        Bitmap bmp = contactInfo != null ? Util.getContactPhotoBmp(getContext(), contactInfo.getPhotoThumbUri()) : null;
        if (bmp == null) {
            bmp = unknownContactPhoto;
        }
        bmp = BitmapUtil.scaleContactPhoto(context, bmp, 0, contactPhotoSize, contactPhotoSize);
        return new BitmapDrawable(getContext().getResources(), bmp);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return null;
    }

    /**
     * Adapter over its own copy of the items; item ids are just positions.
     */
    private final class BannedAdapter extends BaseAdapter {

        private final List<Item> items = Lists.newArrayList();

        private BannedAdapter(Collection<Item> items) {
            this.items.addAll(items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, final View convertView, final ViewGroup viewGroup) {

            final Item item = (Item) getItem(position);

            View view = convertView;
            ViewHolder holder;

            // A new row is inflated once and its child views are cached in a ViewHolder tag that
            // recycled rows reuse.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.pref_ban_predict, viewGroup, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.extraText = (TextView) view.findViewById(R.id.extra);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (item != null) {
                if (item.type == Item.APP) {
                    holder.extraText.setVisibility(View.GONE);
                } else {
                    holder.extraText.setVisibility(View.VISIBLE);
                    holder.extraText.setText(item.object);
                }
                holder.icon.setImageDrawable(item.icon);
                holder.name.setText(item.title);
                // Checked state is read from banned on each bind, so a recycled row shows the
                // set's state for its new item.
                holder.checkbox.setChecked(banned.contains(item.object));
                // A fresh listener replaces the old one on each bind, so a recycled checkbox edits
                // this row's object.
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The CheckBox has already toggled when onClick runs, so isChecked is the
                        // new state: checked adds object to banned, unchecked removes it.
                        if (!((CheckBox) v).isChecked())
                            banned.remove(item.object);
                        else
                            banned.add(item.object);
                    }
                });
            } else {
                // Placeholder for a null Item: icon and checkbox hidden, no-entries string shown.
                holder.icon.setVisibility(View.GONE);
                holder.name.setText(R.string.pref_no_banned_entries);
                holder.checkbox.setVisibility(View.GONE);
            }

            return view;
        }

        private final class ViewHolder {
            ImageView icon;
            TextView name, extraText;
            CheckBox checkbox;
        }

    }

}
