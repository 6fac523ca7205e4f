/*
 * Lists installed user apps with checkboxes in a preference dialog. The stored string set holds
 * the unselected, or blocked, package names rather than the selected ones. The stored set is
 * reloaded and pruned of uninstalled packages on construction, on dialog open and when counted. A
 * background task loads and sorts the apps, and the adapter shows a spinner row until they arrive.
 * The lock guards unSelected between that task and checkbox clicks on the UI thread. OK commits
 * the set and calls the change listener.
 */
package com.solmero.snapdragon.glance.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.PackageToolBox.UserApp;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppListPreference extends MultiSelectListPreference {
	
	/**
	 * Supplies the installed-app list and the package-existence check used to prune the stored
	 * set.
	 */
	final PackageToolBox packageToolBox = PackageToolBox.get();

	private AppListAdapter appListAdapter;
	private LoadAppsTask loadAppsTask;
	/**
	 * Filled by the load task with every loaded package; getView only shows an app as checked if
	 * it is in here.
	 */
	private final Set<String> appPackages = Sets.newHashSet();
	
	/**
	 * Sorts blocked apps before allowed ones, then by USER_APP_COMPARATOR. For example, with A
	 * blocked and B allowed, compare(A, B) returns -1, so A comes first.
	 */
	private final Comparator<PackageToolBox.UserApp> sorter = new Comparator<PackageToolBox.UserApp>() {
		@Override
		public int compare(UserApp lvalue, UserApp rvalue) {
			
			// lock is only read when compare runs, after all fields have been initialized.
			synchronized(lock) {
				
				if (unSelected != null) {
					boolean l = unSelected.contains(lvalue.getComponentName()
							.getPackageName());
					boolean r = unSelected.contains(rvalue.getComponentName()
							.getPackageName());

					if (!l && r) {
						return 1;
					}

					if (l && !r) {
						return -1;
					}
				}
			}

			return PackageToolBox.USER_APP_COMPARATOR.compare(lvalue, rvalue);
		}
	};

	private final Object lock = new Object();
	private final LayoutInflater layoutInflater;
	/**
	 * This is the index of the first allowed row, where the second section header goes.
	 */
	private int allowedTopPointer;
	private final SharedPreferences prefs;
	
	public AppListPreference(Context context) {
		this(context, null);
	}

	public AppListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		layoutInflater = LayoutInflater.from(context);
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Loads the stored set at construction so the counts are right before the dialog is ever
		// opened.
		getUnselectedApps();
	}

	/**
	 * Runs on the load task's thread. For example, with 5 apps of which 2 are blocked, rows 0–1
	 * are blocked, rows 2–4 are allowed, and allowedTopPointer is 2.
	 */
	private void resortAppList(List<UserApp> appList) {
		Collections.sort(appList, sorter);

		// blocked apps sort first, so their count is the index where the allowed section starts
		allowedTopPointer = 0;
		for (UserApp app : appList) {
			if (unSelected.contains(app.getComponentName().getPackageName())) {
				allowedTopPointer++;
			}
		}
	}
	
	private Set<String> unSelected = Sets.newHashSet();

	
	/**
	 * An empty blocked set means every app is allowed.
	 */
	public boolean isAllAppsSelected() {
		synchronized(lock) {
			return unSelected.size() == 0;
		}
	}
	
	/**
	 * Reloads from preferences first, so the count reflects the last committed set, not unsaved
	 * checkbox changes.
	 */
	public int getNumUnselected() {
		synchronized(lock) {
			getUnselectedApps();
			return unSelected.size();
		}
	}

	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		builder.setTitle(getTitle());

		// Discards unsaved edits from an earlier dialog by reloading the stored set.
		getUnselectedApps();

		appListAdapter = new AppListAdapter();
		// Item clicks are not used; selection changes come only from the checkbox listeners in
		// getView.
		builder.setAdapter(appListAdapter, null);

		loadAppsTask = new LoadAppsTask();
		loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						appListAdapter.notifyDataSetChanged();

						// If the apps are still loading, OK cancels the task and closes the dialog
						// without saving.
						if (loadAppsTask != null
								&& loadAppsTask.getStatus() == AsyncTask.Status.RUNNING) { 
								loadAppsTask.cancel(true);
								
								dialog.dismiss();
						} else {
							synchronized(lock) {
								// The set is committed under the lock so no checkbox toggle
								// changes it while it is being written.
								getEditor().putStringSet(getKey(), unSelected).commit();
							}
							
							if (getOnPreferenceChangeListener() != null) {
								getOnPreferenceChangeListener()
										.onPreferenceChange(AppListPreference.this, unSelected);
							}
						}
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (loadAppsTask != null
								&& loadAppsTask.getStatus() == AsyncTask.Status.RUNNING) {
							loadAppsTask.cancel(true);
						}

						dialog.dismiss();

					}

				});
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// With no default, nothing is written for this key until the user presses OK.
		return null;
	}

	/**
	 * Guava's Sets.newHashSet copies the set, so the set returned by SharedPreferences is never
	 * edited in place. If the key is absent, the current in-memory set is the fallback.
	 * Uninstalled packages are dropped, and null entries are kept.
	 */
	public void getUnselectedApps() {
		synchronized(lock) {
			unSelected = Sets.newHashSet(prefs.getStringSet(getKey(), unSelected));

			final Iterator<String> iter = unSelected.iterator();
			while (iter.hasNext()) {
				final String pkg = iter.next();

				if (pkg != null) {

					if (!packageToolBox.packageExists(pkg)) {
						iter.remove();
					}
				}
			}
		}
	}

	private final class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {

		private List<UserApp> userApps;

		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread()
					.setName("AppListPreference.LoadAppsTask");

			// Cancellation is checked before, during and after collecting package names; a
			// cancelled run returns false and skips sorting.
			userApps = packageToolBox.getAllUserApps(true);
			
			if (!isCancelled()) {
				for (UserApp userApp : userApps) {
					if (isCancelled()) {
						return false;
					}
					appPackages.add(userApp.getComponentName().getPackageName());
				}

				if (isCancelled()) {
					return false;
				}

				resortAppList(userApps);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the apps are appended to the adapter, which swaps the spinner row for the
			// list.
			if (result) {
				if (userApps != null) {
					appListAdapter.add(userApps);
				}
				appListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			// Clearing the field makes a later OK take the save path.
			loadAppsTask = null;
		}
	}
	
	private final class AppListAdapter extends BaseAdapter {

		private List<UserApp> appList = Lists.newArrayList();

		@Override
		public int getCount() {
			// With no apps loaded there is still one row, the spinner, which uses view type 0.
			return appList.size() == 0 ? 1 : appList.size();
		}

		@Override
		public Object getItem(int position) {
			return appList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return appList.size() == 0 ? 0 : 1;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == 0) {
				convertView = layoutInflater.inflate(
						R.layout.list_item_spinner, parent, false);

			} else {
				final UserApp app = (UserApp) getItem(position);
				if (convertView == null) {
					convertView = getRow(parent);
				}
				ViewHolder holder = (ViewHolder) convertView.getTag();

				final String appPackage = app.getComponentName().getPackageName();

				// A recycled view without a ViewHolder tag is replaced with a freshly inflated
				// row.
				if (holder == null) {
					convertView = getRow(parent);
					holder = (ViewHolder) convertView.getTag();
				}

				holder.appIcon.setImageDrawable(app.getIcon());
				holder.appName.setText(app.getLabel());

				boolean selected = false;
				
				synchronized(lock) {
					// An app shows as checked only if it has been loaded and is not in the blocked
					// set.
					if (appPackages.contains(appPackage)) {
						if (!unSelected.contains(appPackage)) {
							selected = true;
						}
					}
				}

				holder.checkbox.setChecked(selected);

				// Toggling edits unSelected directly under the lock; the change is only persisted
				// when OK is pressed.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						final CheckBox cb = (CheckBox) v;
						
						if (cb.isChecked()) {
							synchronized(lock) {
								unSelected.remove(appPackage);
							}
						} else {
							synchronized(lock) {
								unSelected.add(appPackage);
							}
						}
					}
				});

				if (selected) {
					holder.section
							.setText(R.string.pref_section_app_list_allow);
				} else {
					holder.section
							.setText(R.string.pref_section_app_list_block);
				}

				// Headers appear at row 0 and at allowedTopPointer. If nothing is blocked, both
				// are 0, so only the allow header shows.
				if (position == 0 || position == allowedTopPointer) {
					holder.section.setVisibility(View.VISIBLE);
				} else {
					holder.section.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		public View getRow(ViewGroup parent) {
			final View row = layoutInflater.inflate(
					R.layout.pref_notification_app, parent, false);

			ViewHolder holder = new ViewHolder();

			holder.section = (TextView) row.findViewById(R.id.section);

			holder.appName = (TextView) row.findViewById(R.id.name);

			holder.appIcon = (ImageView) row.findViewById(R.id.icon);

			holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);

			row.setTag(holder);
			return row;
		}

		public void clear() {
			this.appList.clear();
		}

		/**
		 * Appends without clearing, so each successful load adds its apps to whatever the list
		 * already holds.
		 */
		public void add(Collection<UserApp> list) {
			this.appList.addAll(list);
		}

		private final class ViewHolder {
			TextView appName;
			ImageView appIcon;
			TextView section;
			CheckBox checkbox;
		}
	}
}
