/*
 * Dialog that lists installed user apps and reports the one tapped to a listener. Each show starts
 * a LoadAppsTask on the thread-pool executor, which fetches the apps from PackageToolBox and sorts
 * them off the main thread. onPostExecute then replaces the adapter's list and hides the spinner,
 * but only if the load was not cancelled and the dialog is still showing. dismiss cancels a
 * running load. Tapping a row passes that app's ResolveInfo to the listener and then closes the
 * dialog.
 */
package com.solmero.snapdragon.glance.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.util.PackageToolBox;
import com.solmero.snapdragon.glance.util.PackageToolBox.UserApp;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AppPicker extends Dialog {
    private final View spinner;
    private final LayoutInflater inflater;
    private final AppListAdapter appListAdapter;
    private LoadAppsTask loadAppsTask;
    private OnAppPickerItemSelectedListener onAppPickerItemSelectedListener;

    public AppPicker(Context context) {
        this(context, null);
    }

    public AppPicker(Context context, String title) {
        super(context, R.style.Theme_GlanceDialog_AppPicker);

        // When the title is null, the title area is removed, and requestFeature has to run before
        // setContentView below.
        if (title != null) {
            setTitle(title);
        } else {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.app_picker);

        appListAdapter = new AppListAdapter();
        final ListView adapterView = (ListView) findViewById(R.id.boo);
        adapterView.setAdapter(appListAdapter);

        spinner = findViewById(R.id.spinner);
        // The spinner is made visible only here, and onPostExecute hides it after a successful
        // load.
        spinner.setVisibility(View.VISIBLE);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public void show() {
        loadAppsTask = new LoadAppsTask();
        // Every show creates a new task, so showing the dialog again reloads the list from
        // PackageToolBox.
        loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.show();
    }

    @Override
    public void dismiss() {
        // Only a task in the RUNNING state is cancelled. Passing true allows the worker thread to
        // be interrupted while it loads.
        if ((loadAppsTask != null) && (loadAppsTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loadAppsTask.cancel(true);
        }

        super.dismiss();
    }

    public void setOnAppPickerItemSelectedListener(
            OnAppPickerItemSelectedListener onAppPickerItemSelectedListener) {
        this.onAppPickerItemSelectedListener = onAppPickerItemSelectedListener;
    }

    public static interface OnAppPickerItemSelectedListener {
        void onAppPickerItemSelected(ResolveInfo useApp);

    }

    private final class LoadAppsTask extends AsyncTask<Void, Void, Boolean> {
        private List<UserApp> userApps = Lists.newArrayList();

        @Override
        protected Boolean doInBackground(Void... voids) {
            Thread.currentThread().setName("AppPicker.LoadAppsTask");

            userApps = PackageToolBox.get().getAllUserApps(true);
            Collections.sort(userApps, PackageToolBox.USER_APP_COMPARATOR);

            // A load cancelled while running reports false, so onPostExecute leaves the adapter
            // untouched.
            return !isCancelled();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success && isShowing()) {
                // The adapter gets its own copy of the loaded list, in place of an earlier show's.
                appListAdapter.clear();
                appListAdapter.add(Lists.newArrayList(userApps));
                appListAdapter.notifyDataSetChanged();
                spinner.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled(Boolean b) {
            // On cancel the adapter is emptied and the field is cleared, so a later dismiss finds
            // no task to cancel.
            appListAdapter.clear();
            loadAppsTask = null;
        }
    }

    private final class AppListAdapter extends BaseAdapter {
        private final List<UserApp> appList = Lists.newArrayList();

        private void add(Collection<UserApp> appInfos) {
            appList.addAll(appInfos);
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they refer to different apps after a reload reorders
            // the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final UserApp appInfo = (UserApp) getItem(position);
            ViewHolder viewHolder;

            // A new row is inflated, and its views cached in a ViewHolder tag, only when no
            // recycled row is offered. Otherwise the cached views of the recycled row are reused.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.app_picker_row,
                        parent,
                        false
                );

                viewHolder = new ViewHolder();
                viewHolder.appName = (TextView) convertView.findViewById(R.id.name);
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.appIcon.setImageDrawable(appInfo.getIcon());
            viewHolder.appName.setText(appInfo.getLabel());

            // A new listener is set on every bind, so a recycled row reports the app now at its
            // position rather than the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (onAppPickerItemSelectedListener != null) {
                        onAppPickerItemSelectedListener.onAppPickerItemSelected(appInfo.getResolveInfo());
                    }
                    // The dialog closes after every tap, whether or not a listener is set.
                    dismiss();
                }
            });

            return convertView;
        }

        public void clear() {
            appList.clear();
        }

        private final class ViewHolder {
            ImageView appIcon;
            TextView appName;
        }
    }
}
