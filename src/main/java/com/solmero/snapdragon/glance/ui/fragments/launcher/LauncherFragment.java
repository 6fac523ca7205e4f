/*
 * Builds two LauncherGrids from three parallel lists: predictedCells with the matching
 * predictedItems, and userCells for the favourites. Predictions are rebuilt on resume and on
 * collapse, but only while collapsed. Favourites are read from SystemPreferences once the view
 * exists, and are written back after every add, move or delete. The grid listeners report
 * positions, which index straight into these lists. Notification counts are kept in counts and
 * applied to app cells each time a list is shown. onAttach must find a LauncherStateListener
 * first, since layout and edit-mode calls go to it without a null check.
 */
package com.solmero.snapdragon.glance.ui.fragments.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.contacts.ContactMethod;
import com.solmero.snapdragon.glance.data.contacts.ContactsDbQuery;
import com.solmero.snapdragon.glance.data.predict.Predictions;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.persist.LauncherUserApp;
import com.solmero.snapdragon.glance.persist.LauncherUserContact;
import com.solmero.snapdragon.glance.persist.LauncherUserDirectContact;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.AppPicker;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The launcher panel: a grid of the predicted apps and contacts, and below it a grid of the
 * user's favourites ending in an "add" item while there is room. Cells are dragged to reorder
 * the favourites, or onto the delete zone to remove a favourite or ban a prediction.
 */
public class LauncherFragment extends Fragment {

    private static final Logger logger = GlanceLoggerFactory.getLogger();

    /**
     * Picker request codes that onActivityResult tells apart. The direct dial and direct message
     * pickers use the same phone URI, so only the request code decides between PHONE and SMS.
     */
    private static final int REQUEST_PICK_CONTACT = 1;
    private static final int REQUEST_PICK_DIRECT_DIAL = 2;
    private static final int REQUEST_PICK_DIRECT_MSG = 3;

    /**
     * Action ids of the "add" popup's items.
     */
    private static final int ACTION_ADD_APP = 0;
    /**
     * The ids equal the order the items are added in, 0 to 3. The switch in showAddPopUp therefore
     * matches whether its position argument is the item's index or its id.
     */
    private static final int ACTION_ADD_CONTACT = 1;
    private static final int ACTION_ADD_DIRECT_DIAL = 2;
    private static final int ACTION_ADD_DIRECT_MSG = 3;

    /**
     * Apps first, up to maxApps, then contacts, up to maxContacts. The index here is the position
     * in the predicted grid, which the listeners use.
     */
    private final List<LauncherCell> predictedCells = Lists.newArrayList();

    /**
     * The Predictions.App or Predictions.Contact shown by the predicted cell at the same index.
     */
    private final List<Object> predictedItems = Lists.newArrayList();

    /**
     * The favourites in grid order, without the "add" item.
     */
    private final List<LauncherCell> userCells = Lists.newArrayList();

    /**
     * Starts empty, so applyCounts sets every badge to 0 until updateCounts supplies counts.
     */
    private Map<String, Integer> counts = Collections.emptyMap();

    /**
     * Set in onAttach and used without a null check afterwards.
     */
    private LauncherStateListener launcherStateListener;
    private SystemPreferences sysPrefs;
    private UserPreferences userPrefs;
    private ContactsDbQuery contactsDbQuery;
    private CellFactory cellFactory;
    private Predictions predictions;
    private CellAdapter predictAdapter;
    private CellAdapter userAdapter;
    private LauncherCell addUserItemCell;
    private DeleteZone deleteZone;
    private ActionsPopUp addPopUp;
    /**
     * Derived from resource integers in onCreate. maxUserCells caps the favourites, and so decides
     * whether the "add" item is shown.
     */
    private int maxApps;
    private int maxContacts;
    private int maxUserCells;

    /**
     * The panel lays itself out again, collapsed, when asked to, so the launcher asks only while
     * it is collapsed.
     */
    private boolean collapsed = true;

    public static LauncherFragment newInstance() {
        return new LauncherFragment();
    }

    /**
     * Implemented by the activity holding the launcher panel.
     */
    public interface LauncherStateListener {

        /**
         * The panel should stay open when the activity is next paused, e.g. for a picker.
         */
        void launcherShouldRemainOpen(boolean open);

        /**
         * The launcher's content changed size.
         */
        void launcherRequestLayout();

        /**
         * A cell is being dragged (true) or the drag ended (false).
         */
        void launcherInEditMode(boolean inEditMode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            launcherStateListener = (LauncherStateListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() + " must implement LauncherStateListener");
        }
    }

    /**
     * Everything here is needed before onViewCreated, since setUpGrid, loadUserCells and
     * showUserCells read the factory, the preferences and the limits. Example: 4 app columns, 2
     * contact columns and 2 rows give maxApps 8 and maxContacts 4.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getActivity();
        sysPrefs = SystemPreferences.get();
        userPrefs = UserPreferences.get();
        contactsDbQuery = ContactsDbQuery.createContactsDbQuery(context);
        final PackageToolBox packageToolBox = PackageToolBox.get();
        cellFactory = CellFactory.create(context, contactsDbQuery, packageToolBox, userPrefs, true);
        predictions = Predictions.create(context, contactsDbQuery, packageToolBox, userPrefs, sysPrefs);

        final Resources res = getResources();
        final int appCols = res.getInteger(R.integer.predict_launcher_num_app_cols);
        final int contactCols = res.getInteger(R.integer.predict_launcher_num_contact_cols);
        final int rows = res.getInteger(R.integer.predict_launcher_num_rows);
        maxApps = appCols * rows;
        maxContacts = contactCols * rows;
        // Both grids are as wide as the predicted apps.
        maxUserCells = appCols * res.getInteger(R.integer.user_launcher_num_rows);
        // Made once and reused. showUserCells appends it to a copy of the list, never to userCells
        // itself.
        addUserItemCell = cellFactory.createAddUserItemCell();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.launcher_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looked up in the activity's views, not the fragment's. It has to be set before
        // setUpGrid, which hands it to each grid. It stays null if the activity has no such view,
        // which setEditMode allows for.
        deleteZone = (DeleteZone) getActivity().findViewById(R.id.delete_zone);

        final LauncherGrid predictGrid = (LauncherGrid) view.findViewById(R.id.launcher_grid);
        predictAdapter = new CellAdapter();
        setUpGrid(predictGrid, predictAdapter, new PredictedCellsListener(predictGrid));

        final LauncherGrid userGrid = (LauncherGrid) view.findViewById(R.id.launcher_user_grid);
        userAdapter = new CellAdapter();
        setUpGrid(userGrid, userAdapter, new UserCellsListener(userGrid));

        // Predictions are not loaded here; onResume loads them, because collapsed starts as true.
        loadUserCells();
    }

    private void setUpGrid(LauncherGrid grid, CellAdapter adapter, LauncherGrid.CellDragStateListener listener) {
        grid.setAdapter(adapter);
        grid.setDeleteZone(deleteZone);
        grid.setCellDragStateListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (collapsed) {
            loadPredictions();
        }
    }

    /**
     * Shows the notification counts, by package name, as badges on the app cells.
     */
    public void updateCounts(Map<String, Integer> counts) {
        // Stored even before the view exists, while predictAdapter is still null. The next
        // showPredictions or showUserCells then applies these counts.
        this.counts = counts;
        if (predictAdapter != null) {
            applyCounts(predictedCells);
            applyCounts(userCells);
            predictAdapter.notifyDataSetChanged();
            userAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks each app cell up by package name. A package missing from the map gets 0, which resets
     * a badge from an earlier update. Cells that are not AppCells are left alone.
     */
    private void applyCounts(List<LauncherCell> cells) {
        for (LauncherCell cell : cells) {
            if (cell instanceof AppCell) {
                final Integer count = counts.get(((AppCell) cell).getPackage());
                ((AppCell) cell).updateBadge(count != null ? count : 0);
            }
        }
    }

    /**
     * The panel was collapsed (true) or expanded (false). On collapse the popups close and the
     * predictions are brought up to date for the next time it opens.
     */
    public void collapsed(boolean collapsed) {
        this.collapsed = collapsed;
        // predictAdapter is null until onViewCreated, so a call made before that only records the
        // state.
        if (collapsed && predictAdapter != null) {
            closePopUps();
            loadPredictions();
        }
    }

    private void closePopUps() {
        if (addPopUp != null && addPopUp.isShowing()) {
            addPopUp.dismiss();
        }
        // Group cells own popups of their own, and these are closed too so none stays open over a
        // collapsed panel.
        for (LauncherCell cell : Iterables.concat(predictedCells, userCells)) {
            if (cell instanceof AppGroupCell) {
                ((AppGroupCell) cell).closePopUp();
            }
        }
    }

    private void loadPredictions() {
        predictions.generate(maxApps, maxContacts, maxApps);
        // showPredictions applies its own caps, whatever the lists returned by generate hold.
        showPredictions();
    }

    private void showPredictions() {
        predictedCells.clear();
        predictedItems.clear();
        for (Predictions.App app : predictions.getPredictApps()) {
            // The cap is checked before a cell is made. An app whose package has no launcher
            // activity gives null, so it is skipped and does not use up a slot; a later app can
            // fill that slot.
            if (predictedCells.size() == maxApps) {
                break;
            }
            final AppCell cell = cellFactory.createAppCell(app.getPackageName());
            if (cell != null) {
                predictedCells.add(cell);
                predictedItems.add(app);
            }
        }
        int numContacts = 0;
        for (Predictions.Contact contact : predictions.getPredictContacts()) {
            // The count is compared before it is incremented. With maxContacts 4, contacts 1 to 4
            // compare 0 to 3 and are added, and the fifth compares 4 and breaks. With maxContacts
            // 0, the loop breaks at once.
            if (numContacts++ == maxContacts) {
                break;
            }
            predictedCells.add(cellFactory.createContactCell(contact.getContactNumber(), contact.getContactMethod()));
            predictedItems.add(contact);
        }
        // Counts are applied before setCells, so badges are already right when the grid first
        // draws the new cells.
        applyCounts(predictedCells);
        predictAdapter.setCells(predictedCells);
        requestLayout();
    }

    /**
     * The favourites stored in SystemPreferences, each kind in a map by grid position.
     */
    private void loadUserCells() {
        // Sorted by key, so values() comes out in grid order. The three kinds share one key space:
        // if two kinds were stored at one position, the later loop overwrites it, so direct
        // contacts beat contacts, which beat apps. Positions left empty close up, because only the
        // values are kept.
        final Map<Integer, LauncherCell> cells = Maps.newTreeMap();
        for (Map.Entry<Integer, LauncherUserApp> entry : sysPrefs.getUserApps().entrySet()) {
            final LauncherCell cell = cellFactory.createAppCell(entry.getValue());
            // An app that is uninstalled, or has lost its activity, gives null and is dropped. It
            // stays in storage until the next saveUserCells.
            if (cell != null) {
                cells.put(entry.getKey(), cell);
            }
        }
        for (Map.Entry<Integer, LauncherUserContact> entry : sysPrefs.getUserContacts().entrySet()) {
            cells.put(entry.getKey(), cellFactory.createContactCell(
                    entry.getValue().getContactNumber(), entry.getValue().getContactMethod()));
        }
        for (Map.Entry<Integer, LauncherUserDirectContact> entry : sysPrefs.getUserDirectContacts().entrySet()) {
            cells.put(entry.getKey(), cellFactory.createDirectContactCell(entry.getValue().getContactId()));
        }
        userCells.clear();
        userCells.addAll(cells.values());
        showUserCells();
    }

    private void showUserCells() {
        applyCounts(userCells);
        // A copy, so the "add" item never enters userCells and indices into userCells stay
        // favourite positions.
        final List<LauncherCell> cells = Lists.newArrayList(userCells);
        // Example: with maxUserCells 8, seven favourites show the "add" item at index 7, while
        // eight fill the grid and show none.
        if (cells.size() < maxUserCells) {
            cells.add(addUserItemCell);
        }
        userAdapter.setCells(cells);
        requestLayout();
    }

    private void requestLayout() {
        // Expanded, the panel is not laid out again, so the call is left out.
        if (collapsed) {
            launcherStateListener.launcherRequestLayout();
        }
    }

    /**
     * Stores the favourites by their grid position.
     */
    private void saveUserCells() {
        final Map<Integer, LauncherUserApp> apps = Maps.newHashMap();
        final Map<Integer, LauncherUserContact> contacts = Maps.newHashMap();
        final Map<Integer, LauncherUserDirectContact> directContacts = Maps.newHashMap();
        // Keys are the list indices 0 to n-1, so the stored positions are always compact and in
        // grid order.
        for (int i = 0; i < userCells.size(); i++) {
            final LauncherCell cell = userCells.get(i);
            // The class test comes first and covers both single and group app cells. Contacts are
            // sorted out by their type, and cells of any other type are not saved.
            if (cell instanceof AppCell) {
                apps.put(i, new LauncherUserApp((AppCell) cell));
            } else if (cell.getType() == CellType.CONTACT) {
                final ContactCell contactCell = (ContactCell) cell;
                contacts.put(i, new LauncherUserContact(contactCell.getContactNumber(), contactCell.getContactMethod()));
            } else if (cell.getType() == CellType.DIRECT_CONTACT) {
                directContacts.put(i, new LauncherUserDirectContact(((ContactCell) cell).getId()));
            }
        }
        // All three maps are saved every time, so a kind with no cells left is saved as an empty
        // map.
        sysPrefs.saveUserApps(apps);
        sysPrefs.saveUserContacts(contacts);
        sysPrefs.saveUserDirectContacts(directContacts);
    }

    private void addUserCell(LauncherCell cell) {
        // Relies on the cell classes' equals. The duplicate check comes before the capacity check,
        // so a duplicate gets the "already added" message even when the grid is full.
        if (userCells.contains(cell)) {
            Toast.makeText(getActivity(), R.string.launcher_favorite_already_added, Toast.LENGTH_SHORT).show();
        } else if (userCells.size() >= maxUserCells) {
            Toast.makeText(getActivity(), R.string.launcher_all_user_cells_occupied, Toast.LENGTH_SHORT).show();
        } else {
            userCells.add(cell);
            saveUserCells();
            showUserCells();
        }
    }

    private void showAddPopUp(View anchor) {
        // A new popup each time; only the latest is kept, for closePopUps to dismiss.
        addPopUp = new ActionsPopUp.Builder()
                .setContext(getActivity())
                .setTitle(getString(R.string.launcher_user_action_popup_title))
                .setOutsideTouchable(true)
                .createActionsPopUp();
        addPopUp.addActionItem(new ActionsPopUp.Item(R.drawable.add_app, R.string.launcher_action_add_app, ACTION_ADD_APP));
        addPopUp.addActionItem(new ActionsPopUp.Item(R.drawable.contact_icon, R.string.launcher_action_add_contact, ACTION_ADD_CONTACT));
        addPopUp.addActionItem(new ActionsPopUp.Item(R.drawable.phone, R.string.launcher_action_add_direct_dial, ACTION_ADD_DIRECT_DIAL));
        addPopUp.addActionItem(new ActionsPopUp.Item(R.drawable.msg, R.string.launcher_action_add_direct_msg, ACTION_ADD_DIRECT_MSG));
        addPopUp.setOnActionItemClickListener(new ActionsPopUp.OnActionsPopUpItemClickListener() {
            @Override
            public void onActionsPopUpItemClick(ActionsPopUp source, View view, int position) {
                switch (position) {
                    case ACTION_ADD_APP:
                        pickApp();
                        break;
                    case ACTION_ADD_CONTACT:
                        pick(ContactsContract.Contacts.CONTENT_URI, REQUEST_PICK_CONTACT);
                        break;
                    case ACTION_ADD_DIRECT_DIAL:
                        pick(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, REQUEST_PICK_DIRECT_DIAL);
                        break;
                    case ACTION_ADD_DIRECT_MSG:
                        pick(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, REQUEST_PICK_DIRECT_MSG);
                        break;
                }
            }
        });
        addPopUp.show(anchor, true);
    }

    private void pickApp() {
        final AppPicker appPicker = new AppPicker(getActivity(), getString(R.string.launcher_action_add_app));
        appPicker.setOnAppPickerItemSelectedListener(new AppPicker.OnAppPickerItemSelectedListener() {
            @Override
            public void onAppPickerItemSelected(ResolveInfo app) {
                // createAppCell(ResolveInfo) gives a cell for that one activity, never a group
                // cell.
                addUserCell(cellFactory.createAppCell(app));
            }
        });
        appPicker.show();
    }

    /**
     * Opens the contacts app's picker; the panel stays open for its result.
     */
    private void pick(Uri uri, int requestCode) {
        // Comes before startActivityForResult, since the picker pauses the activity, and the
        // listener has to know first that the panel should stay open.
        launcherStateListener.launcherShouldRemainOpen(true);
        startActivityForResult(new Intent(Intent.ACTION_PICK, uri), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a result without a URI, adds nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_CONTACT:
                // parseId reads the id from the last path segment of the picked contact's URI.
                addUserCell(cellFactory.createDirectContactCell(ContentUris.parseId(data.getData())));
                break;
            case REQUEST_PICK_DIRECT_DIAL:
            case REQUEST_PICK_DIRECT_MSG:
                // A null number from the picked phone entry means nothing is added.
                final String number = contactsDbQuery.getNumber(data.getData());
                if (number != null) {
                    addUserCell(cellFactory.createContactCell(number,
                            requestCode == REQUEST_PICK_DIRECT_DIAL ? ContactMethod.PHONE : ContactMethod.SMS));
                }
                break;
        }
    }

    /**
     * Asks first unless the user chose not to be asked again.
     */
    private void confirmBan(final Object item) {
        final boolean isApp = item instanceof Predictions.App;
        // Apps and contacts each have their own "don't ask again" preference.
        if (isApp ? !userPrefs.showBanPredictAppConfirm() : !userPrefs.showBanPredictContactConfirm()) {
            ban(item);
            return;
        }

        // The dialog and its checkbox are inflated with the settings theme.
        final Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_Settings);
        final View view = LayoutInflater.from(context).inflate(R.layout.dlg_checkbox, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(R.string.launcher_blacklist_never_ask);
        new AlertDialog.Builder(context)
                .setView(view)
                .setMessage(isApp ? R.string.launcher_blacklist_app_prediction : R.string.launcher_blacklist_contact_prediction)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox counts only on OK. Cancel neither bans nor stores the
                        // choice.
                        if (checkBox.isChecked()) {
                            if (isApp) {
                                userPrefs.setShowBanPredictAppConfirm(false);
                            } else {
                                userPrefs.setShowBanPredictContactConfirm(false);
                            }
                        }
                        ban(item);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Adds the app's package or the contact's number to the banned ones and takes it off the
     * predictions.
     */
    private void ban(Object item) {
        // The package or number is added to the loaded set and saved. Adding one already banned
        // leaves the set as it was.
        if (item instanceof Predictions.App) {
            final Predictions.App app = (Predictions.App) item;
            final Set<String> banned = userPrefs.loadBannedApps();
            banned.add(app.getPackageName());
            userPrefs.saveBannedApps(banned);
            predictions.remove(app);
        } else {
            final Predictions.Contact contact = (Predictions.Contact) item;
            final Set<String> banned = userPrefs.loadBannedContacts();
            banned.add(contact.getContactNumber());
            userPrefs.saveBannedContacts(banned);
            predictions.remove(contact);
        }
        logger.d("LauncherFragment.ban(): banned %s", item);
        // Rebuilds the grid from the predictions left, without calling generate, so predictedCells
        // and predictedItems stay parallel.
        showPredictions();
        Toast.makeText(getActivity(), R.string.launcher_prediction_blacklisted, Toast.LENGTH_SHORT).show();
    }

    private void setEditMode(boolean inEditMode) {
        if (deleteZone != null) {
            // INVISIBLE rather than GONE, so showing the zone does not move the rest of the
            // layout.
            deleteZone.setVisibility(inEditMode ? View.VISIBLE : View.INVISIBLE);
        }
        launcherStateListener.launcherInEditMode(inEditMode);
    }

    /**
     * Drags on a grid put the launcher in edit mode.
     */
    private abstract class CellsListener implements LauncherGrid.CellDragStateListener {

        /**
         * Passed as the parent when a cell handles its click.
         */
        protected final LauncherGrid grid;

        CellsListener(LauncherGrid grid) {
            this.grid = grid;
        }

        @Override
        public void onDragStart() {
            setEditMode(true);
        }

        @Override
        public void onDragStop() {
            setEditMode(false);
        }
    }

    /**
     * Predictions keep their order; one dropped on the delete zone is banned.
     */
    private final class PredictedCellsListener extends CellsListener {

        PredictedCellsListener(LauncherGrid grid) {
            super(grid);
        }

        /**
         * Left empty, so a prediction dropped on another predicted cell keeps its place.
         */
        @Override
        public void onItemsChanged(int oldIdx, int newIdx) {
        }

        @Override
        public void onItemDeleted(int itemAtDeletePosition, int itemId) {
            // The position indexes predictedItems, which holds the App or Contact behind the cell,
            // so the right item is banned.
            if (itemAtDeletePosition >= 0 && itemAtDeletePosition < predictedItems.size()) {
                confirmBan(predictedItems.get(itemAtDeletePosition));
            }
        }

        @Override
        public void onItemClick(View currentView, int currentPosition, int itemId) {
            if (currentPosition >= 0 && currentPosition < predictedCells.size()) {
                predictedCells.get(currentPosition).onCellClicked(currentView, grid);
            }
        }
    }

    /**
     * Favourites move where they are dropped and go when dropped on the delete zone; the "add"
     * item after them opens the popup to add one.
     */
    private final class UserCellsListener extends CellsListener {

        UserCellsListener(LauncherGrid grid) {
            super(grid);
        }

        @Override
        public void onItemsChanged(int oldIdx, int newIdx) {
            // Both indices have to lie inside the favourites. A move to or from the "add" item's
            // slot, at index size(), is ignored. Example: [A,B,C,D] with old 0 and new 2 first
            // removes A to give [B,C,D], then inserts it to give [B,C,A,D].
            if (oldIdx >= 0 && oldIdx < userCells.size() && newIdx >= 0 && newIdx < userCells.size()
                    && oldIdx != newIdx) {
                userCells.add(newIdx, userCells.remove(oldIdx));
                saveUserCells();
                showUserCells();
            }
        }

        @Override
        public void onItemDeleted(int itemAtDeletePosition, int itemId) {
            // Ignores the "add" item and any stale position, so only a real favourite is removed.
            if (itemAtDeletePosition >= 0 && itemAtDeletePosition < userCells.size()) {
                userCells.remove(itemAtDeletePosition);
                saveUserCells();
                showUserCells();
            }
        }

        @Override
        public void onItemClick(View currentView, int currentPosition, int itemId) {
            if (currentPosition >= 0 && currentPosition < userCells.size()) {
                userCells.get(currentPosition).onCellClicked(currentView, grid);
            } else if (currentPosition == userCells.size()) {
                showAddPopUp(currentView);
            }
        }
    }

    /**
     * Shows cells in a grid, with a view type for each {@link CellType}, since a cell only binds a
     * view of its own type.
     */
    private static final class CellAdapter extends BaseAdapter {

        /**
         * A copy of the list passed in, so later changes to the fragment's lists reach the grid
         * only through setCells.
         */
        private final List<LauncherCell> cells = Lists.newArrayList();

        void setCells(List<LauncherCell> cells) {
            this.cells.clear();
            this.cells.addAll(cells);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so the id of a cell changes when it moves.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Taken from the enum, so a new CellType gets its own view type, and every ordinal
            // returned below stays in range.
            return CellType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return cells.get(position).getType().ordinal();
        }

        /**
         * The grid also registers itself with its cells when it lays them out, but only with those
         * there before the pass, so a cell made in the pass is registered here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast assumes every cell's view is a CellView.
            final View view = cells.get(position).getView(convertView, parent);
            ((CellView) view).setPressedListener((LauncherGrid) parent);
            return view;
        }
    }
}
