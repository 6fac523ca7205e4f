/*
 * Shows a weather forecast for the device's last known network location: a grid of upcoming hours
 * above a list of upcoming days. On each resume, refresh cancels any running GetWeatherTask and
 * starts a new one on the thread pool. The task fills the two adapters in the background, and its
 * completion reveals either the forecast container or the error container. The adapters,
 * look-ahead counts, hourly time format and user preferences are set up in onCreate, before
 * onViewCreated wires them into views and before any task runs. Both adapters render their cells
 * through one shared ViewHolder type and the setWeatherIcon helper.
 */
package com.solmero.snapdragon.glance.ui.fragments.info;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.weather.wunderground.WundergroundIconUtil;
import com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.model.CurrentForecastModel;
import com.solmero.snapdragon.glance.data.weather.wunderground.daily.SimpleDailyForecast;
import com.solmero.snapdragon.glance.data.weather.wunderground.daily.model.SimpleDailyForecastModel;
import com.solmero.snapdragon.glance.data.weather.wunderground.hourly.HourlyForecast;
import com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model.HourlyForecastModel;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.ColoredEdgeListView;

import java.net.URL;
import java.util.List;

/**
 * Fragment which displays a mix of daily and hourly forecast.
 */
public class DetailedWeatherFragment extends Fragment {

    private static final Logger logger = GlanceLoggerFactory.getLogger();

    public static final String TAG = DetailedWeatherFragment.class.getName();

    /**
     * Kept from onCreateView so the adapters can inflate their cell layouts; it is null until the
     * view has been created.
     */
    private LayoutInflater inflater;

    private HourlyForecastAdapter hourlyForecastAdapter;
    private DailyForecastAdapter dailyForecastAdapter;
    private GetWeatherTask getWeatherTask;

    /**
     * Pattern passed to DateFormat.format to label each hourly cell, read from a string resource
     * in onCreate.
     */
    private String detailedWeatherHourlyTimeFormat;
    /**
     * Last fix from the network provider, taken once in onCreate and not re-read by refresh; a
     * null value sends refresh straight to the error screen.
     */
    private Location location;

    /**
     * Upper bounds on how many hourly and daily entries are shown; the hourly count also sets the
     * grid's column count, so all shown hours fit in one row.
     */
    private int numHoursLookAhead;
    private int numDaysLookAhead;

    private UserPreferences userPrefs;

    private View forecastContainer;
    private View spinnerContainer;
    private View errorContainer;
    private TextView locationText;

    /**
     * Written by the background task, which resets it to null at its start, and read in
     * onPostExecute to decide whether the location label is shown.
     */
    private String locationString = null;

    public static DetailedWeatherFragment newInstance() {
        return new DetailedWeatherFragment();
    }

    /** Shows the drawable matching the WU icon URL, or clears the image if there is none. */
    private void setWeatherIcon(URL iconUrl, ImageView imageView) {
        // The icon file name derived from the URL is used as a drawable resource name, and
        // getIdentifier returns 0 when no such drawable exists, which is the case tested below.
        String iconFileName = WundergroundIconUtil.getWeatherIconFileName(iconUrl);
        logger.d("DetailedWeatherFragment.setWeatherIcon(): WU weather icon: %s", iconFileName);
        int iconId = getResources().getIdentifier(
                iconFileName, "drawable", getActivity().getPackageName());
        if (iconId > 0) {
            imageView.setImageResource(iconId);
        } else {
            logger.e("DetailedWeatherFragment.setWeatherIcon(): no icon resource found for: %s", iconFileName);
            // Clearing keeps a recycled cell from showing the previous row's icon.
            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // May be null when the provider has no cached fix; refresh checks for that before starting
        // a task.
        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        detailedWeatherHourlyTimeFormat = getString(R.string.detailed_weather_hourly_time_format);

        this.numHoursLookAhead = getActivity().getResources().getInteger(R.integer.detailed_weather_hourly_look_ahead);
        this.numDaysLookAhead = getActivity().getResources().getInteger(R.integer.detailed_weather_daily_look_ahead);

        // The adapters exist before the view does, so onViewCreated can attach them and every
        // later task refills these same instances.
        hourlyForecastAdapter = new HourlyForecastAdapter();
        dailyForecastAdapter = new DailyForecastAdapter();
        userPrefs = UserPreferences.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root.
        return inflater.inflate(R.layout.detailed_weather, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        spinnerContainer = view.findViewById(R.id.detailed_weather_spinner_container);
        forecastContainer = view.findViewById(R.id.detailed_weather_container);
        errorContainer = view.findViewById(R.id.detailed_weather_error_container);
        locationText = (TextView)view.findViewById(R.id.detailed_weather_location);

        GridView hourlyForecastGrid = (GridView) view.findViewById(R.id.detailed_weather_hourly_grid);
        hourlyForecastGrid.setNumColumns(numHoursLookAhead);
        hourlyForecastGrid.setAdapter(hourlyForecastAdapter);

        ColoredEdgeListView dailyForecastList = (ColoredEdgeListView) view.findViewById(R.id.detailed_weather_daily_list);
        dailyForecastList.setEdgeEffectColor(getActivity().getResources().getColor(R.color.detailed_weather_list_overscroll_color));
        dailyForecastList.setAdapter(dailyForecastAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume fetches both forecasts again, paired with onPause, which cancels an
        // unfinished task.
        refresh();
    }

    /** Show the error screen/message. */
    private void showError() {
        // The null checks let this run even before onViewCreated has set the container fields,
        // since refresh is public.
        if (forecastContainer != null) forecastContainer.setVisibility(View.GONE);
        if (spinnerContainer != null) spinnerContainer.setVisibility(View.GONE);
        if (errorContainer != null) errorContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopGetWeatherTask();
    }

    /** Start a GetWeatherTask to load the hourly and daily forecasts for the last known location. */
    public synchronized void refresh() {
        // cancel any running instance of GetWeatherTask before starting a new one
        stopGetWeatherTask();

        // A new task object is made each time because an AsyncTask instance can be executed only
        // once. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of waiting on
        // the serial default executor.
        if (location != null) {
            getWeatherTask = new GetWeatherTask();
            getWeatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            logger.e("DetailedWeatherFragment.refresh(): weather lookup failed. Unable to obtain location from device.");
            showError();
        }
    }

    /** Cleanly cancel the active GetWeatherTask */
    private void stopGetWeatherTask() {
        if (getWeatherTask != null) {
            // Only a RUNNING task is cancelled; a pending or finished one is left alone.
            // cancel(true) may interrupt the worker, doInBackground polls isCancelled between
            // additions, and a cancelled task gets onCancelled instead of onPostExecute.
            if (getWeatherTask.getStatus() == AsyncTask.Status.RUNNING) {
                getWeatherTask.cancel(true);
            }
        }
    }

    /** Look up the weather location title from current weather  */
    private String getAddress() {
        // Returns the full display location of the cached current-conditions record, or null if
        // the record or any link in that chain is missing; any exception is swallowed, so the
        // label simply stays hidden.
        String retval = null;
        try {
            CurrentForecastModel weather = SystemPreferences.get().getCurrentWeather();
            if (weather != null && weather.getDisplayLocation() != null && weather.getDisplayLocation().getFull() != null) {
                retval = weather.getDisplayLocation().getFull();
            }
        } catch (Exception ignore) {}

        return retval;
    }

    /** Background task to look up hourly and daily weather forecast. */
    private final class GetWeatherTask extends AsyncTask<Void, Void, Boolean> {

        /** List of hourly forecasts from WU. */
        private List<HourlyForecastModel> hourly;

        /** List of simplified daily forecasts from WU. */
        private List<SimpleDailyForecastModel> daily;

        @Override
        protected void onPreExecute() {
            // Reset adapters and display spinner
            forecastContainer.setVisibility(View.GONE);
            // Runs on the main thread before doInBackground; the error container's visibility is
            // not touched here and is reset only on success in onPostExecute.
            spinnerContainer.setVisibility(View.VISIBLE);
            hourlyForecastAdapter.clear();
            dailyForecastAdapter.clear();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;

            // The daily fetch comes first, and the hourly fetch happens only after it succeeds, so
            // a failed daily lookup skips the hourly request. Either failure, a cancel seen after
            // a fetch, or any exception yields false.
            try {
                // Names the pool thread so it can be told apart in thread dumps and logs.
                Thread.currentThread().setName("DetailedWeatherFragment.GetWeatherTask");

                // Cleared so a label from an earlier run cannot be shown alongside this run's
                // data.
                locationString = null;

                // Lookup daily forecasts
                daily = SimpleDailyForecast.create(getActivity()).getForecast(
                        location.getLatitude(), location.getLongitude());

                if (daily != null && !isCancelled()) {

                    // Takes the smaller of the list size and the look-ahead: with 10 days returned
                    // and a look-ahead of 5, items 0 to 4 are added, while 3 returned days are all
                    // added.
                    int limit = daily.size() < numDaysLookAhead ?
                            daily.size():
                            numDaysLookAhead;

                    for (int i = 0; i < limit; i++) {
                        // Checked before each item so a cancel stops the copy promptly; any
                        // partial contents are cleared by the next run's onPreExecute.
                        if (isCancelled()) return false;
                        dailyForecastAdapter.add(daily.get(i));
                    }

                    // Lookup hourly forecasts
                    hourly = HourlyForecast.create(getActivity()).getForecast(
                            location.getLatitude(), location.getLongitude());

                    if (hourly != null && !isCancelled()) {
                        // Same capping rule as the daily list, using the hourly look-ahead, which
                        // also equals the grid's column count.
                        limit = hourly.size() < numHoursLookAhead ?
                                hourly.size():
                                numHoursLookAhead;

                        for (int i = 0; i < limit; i++) {
                            if (isCancelled()) return false;
                            hourlyForecastAdapter.add(hourly.get(i));
                        }

                        // Get the location string if available
                        locationString = getAddress();

                        success = true;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (Exception e) {
                logger.e("DetailedWeatherFragment.GetWeatherTask: Failed getting weather forecast", e);
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // isAdded is false if the fragment was detached while the task ran, in which case the
            // views are left untouched.
            if (isAdded()) {
                if (success) {
                    // Don't show spinner & display fetched data views
                    forecastContainer.setVisibility(View.VISIBLE);
                    spinnerContainer.setVisibility(View.GONE);
                    // The error container is hidden here because onPreExecute does not reset it
                    // after an earlier failure.
                    errorContainer.setVisibility(View.GONE);

                    // Refresh
                    hourlyForecastAdapter.notifyDataSetChanged();
                    dailyForecastAdapter.notifyDataSetChanged();

                    // The label is hidden when getAddress found no cached display location.
                    if (locationString != null) {
                        locationText.setText(locationString);
                        locationText.setVisibility(View.VISIBLE);
                    } else {
                        locationText.setVisibility(View.GONE);
                    }
                } else {
                    showError();
                }
            }
        }
    }

    /** Grid Cell view holder pattern implementation */
    private static final class ViewHolder {
        /**
         * general holds the weekday in daily rows and the time in hourly cells; tempLo is null in
         * hourly cells, which have no low temperature.
         */
        private final TextView general;
        private final ImageView icon;
        private final TextView temp;
        private final TextView tempLo;

        private ViewHolder(TextView general, ImageView icon, TextView temp, TextView tempLo) {
            this.general = general;
            this.icon = icon;
            this.temp = temp;
            this.tempLo = tempLo;
        }
    }

    /** List data adapter for daily weather forecast items. */
    private final class DailyForecastAdapter extends BaseAdapter {

        /** List of weather data for each day shown from the WU daily forecast. */
        private final List<SimpleDailyForecastModel> dailyForecasts = Lists.newArrayList();

        private void clear() {
            dailyForecasts.clear();
        }

        private void add(SimpleDailyForecastModel simpleDailyForecastModel) {
            dailyForecasts.add(simpleDailyForecastModel);
        }

        @Override
        public int getCount() {
            return dailyForecasts.size();
        }

        @Override
        public Object getItem(int position) {
            return dailyForecasts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id names a slot rather than a particular forecast
            // across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleDailyForecastModel item = (SimpleDailyForecastModel) getItem(position);

            ViewHolder holder;
            // A null convertView means no recycled row is available, so a new one is inflated and
            // its child views are cached in the tag; otherwise the cached holder is reused and
            // findViewById is skipped.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.detailed_weather_day, null);
                holder = new ViewHolder(
                        (TextView)convertView.findViewById(R.id.day),
                        (ImageView)convertView.findViewById(R.id.icon),
                        (TextView)convertView.findViewById(R.id.temperature),
                        (TextView)convertView.findViewById(R.id.temperature_lo));

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.general.setText(item.getDailyForecastDate().getWeekDay());
            setWeatherIcon(item.getIconUrl(), holder.icon);

            final String temp;
            final String tempLo;
            // The user's unit preference picks the Celsius or Fahrenheit high and low, which
            // String.valueOf turns into text for the shared temperature format string.
            if (userPrefs.getWeatherUnits() == UserPreferences.WeatherUnit.Metric) {
                temp = String.valueOf(item.getTempHigh().getCelsius());
                tempLo = String.valueOf(item.getTempLow().getCelsius());
            } else {
                temp = String.valueOf(item.getTempHigh().getFahrenheit());
                tempLo = String.valueOf(item.getTempLow().getFahrenheit());
            }

            holder.temp.setText(getString(R.string.weather_temp_format, temp));
            holder.tempLo.setText(getString(R.string.weather_temp_format, tempLo));

            return convertView;
        }
    }

    /** Grid data adapter for hourly weather forecast items. */
    private final class HourlyForecastAdapter extends BaseAdapter {

        /** List of weather data for each hour shown from the WU hourly forecast. */
        private final List<HourlyForecastModel> hourlyForecasts = Lists.newArrayList();

        private void clear() {
            hourlyForecasts.clear();
        }

        private void add(HourlyForecastModel simpleHourlyForecastModel) {
            hourlyForecasts.add(simpleHourlyForecastModel);
        }

        @Override
        public int getCount() {
            return hourlyForecasts.size();
        }

        @Override
        public Object getItem(int position) {
            return hourlyForecasts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HourlyForecastModel item = (HourlyForecastModel) getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                // Hourly cells use their own layout and pass null for tempLo.
                convertView = inflater.inflate(R.layout.detailed_weather_hour, null);
                holder = new ViewHolder(
                        (TextView)convertView.findViewById(R.id.time),
                        (ImageView)convertView.findViewById(R.id.icon),
                        (TextView)convertView.findViewById(R.id.temperature),
                        null);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Casting to long before multiplying by 1000 turns seconds into the milliseconds
            // DateFormat.format expects without int overflow; for example, 1,500,000,000 s becomes
            // 1,500,000,000,000 ms, far above the int maximum.
            holder.general.setText(DateFormat.format(detailedWeatherHourlyTimeFormat,
                    (((long)item.getHourlyForecastTime().getEpochTime())*1000)));
            setWeatherIcon(item.getIconUrl(), holder.icon);

            // Hourly temperatures already arrive as strings per unit system, unlike the numeric
            // daily highs and lows.
            String temp = userPrefs.getWeatherUnits() == UserPreferences.WeatherUnit.Metric ?
                    item.getTemperature().getMetric() :
                    item.getTemperature().getEnglish();
            holder.temp.setText(getString(R.string.weather_temp_format, temp));

            return convertView;
        }
    }


}
