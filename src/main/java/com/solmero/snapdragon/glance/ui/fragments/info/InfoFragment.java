/*
 * Shows a home panel with a date line, an AM/PM marker, the next alarm and the current temperature
 * and icon, and routes taps on the clock and weather areas. onResume refreshes all of these and
 * registers a ContentObserver on the system next-alarm setting so the alarm line follows changes
 * while visible. onPause unregisters that observer and dismisses any open app picker. Weather
 * comes from cached SystemPreferences data and is shown only while its observation time lies
 * within a configured validity window. The host activity must implement InfoFragmentClickListener,
 * as onAttach checks, and is told about weather taps.
 */
package com.solmero.snapdragon.glance.ui.fragments.info;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.alarm.NextAlarm;
import com.solmero.snapdragon.glance.data.weather.WeatherUpdateListener;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherService;
import com.solmero.snapdragon.glance.data.weather.wunderground.WundergroundIconUtil;
import com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.model.CurrentForecastModel;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.ui.AppPicker;
import com.solmero.snapdragon.glance.util.PackageToolBox;

import java.util.Date;
import java.util.Locale;

/** Home panel fragment to show the current date and time, the next alarm and the current weather. */
public class InfoFragment extends Fragment implements WeatherUpdateListener,
        View.OnClickListener,
        View.OnLongClickListener {

    private SystemPreferences sysPrefs;
    private TextView temperature;
    private ImageView weatherIcon;
    private TextView amPm;
    private TextView alarm;
    private View alarmContainer;
    private TextClock txtClock;

    private static final Logger logger = GlanceLoggerFactory.getLogger();

    private InfoFragmentClickListener infoFragmentClickListener;
    /**
     * Default clock launch intent looked up in onCreate; when it is null, clock taps without a
     * saved package fall through to the picker.
     */
    private Intent stockClockIntent;
    /**
     * Most recently built picker, kept so onPause can dismiss it if it is still showing.
     */
    private AppPicker appPicker;

    private ContentResolver contentResolver;


    /** Subscribe to Next Alarm changes. */
    private final ContentObserver alarmObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateAlarm();
        }
    };

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    /** Callback listener interface to communicate clicks from the Info Panel view. */
    public interface InfoFragmentClickListener {

        /** Callback method before showing the weather activity. */
        public void onWeatherClicked();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            infoFragmentClickListener = (InfoFragmentClickListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() + " must implement InfoFragmentClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sysPrefs = SystemPreferences.get();
        stockClockIntent = PackageToolBox.get().getDefaultClockIntent();

        contentResolver = getActivity().getContentResolver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        temperature = (TextView) view.findViewById(R.id.temperature);
        weatherIcon = (ImageView) view.findViewById(R.id.icon);
        amPm = (TextView) view.findViewById(R.id.clock_am_pm);
        alarm = (TextView) view.findViewById(R.id.next_alarm);
        alarmContainer = view.findViewById(R.id.next_alarm_container);
        txtClock = (TextClock) view.findViewById(R.id.txt_clock_date);

        View clockContainer = view.findViewById(R.id.clock_container);
        clockContainer.setOnClickListener(this);
        clockContainer.setOnLongClickListener(this);

        View weatherContainer = view.findViewById(R.id.weather_container);
        weatherContainer.setOnClickListener(this);

        setTextClockPattern();
    }

    private void setTextClockPattern() {
        // getBestDateTimePattern arranges the weekday, day and full month name in the locale's
        // usual order, and the same pattern is set for both 12- and 24-hour modes, so the date
        // line ignores the clock setting.
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE d MMMM");
        txtClock.setFormat12Hour(pattern);
        txtClock.setFormat24Hour(pattern);
    }

    @Override
    public void onPause() {
        // Dismissed before the pause so the dialog does not stay up over a fragment that is no
        // longer in front.
        if (appPicker != null && appPicker.isShowing()) appPicker.dismiss();

        super.onPause();
        contentResolver.unregisterContentObserver(alarmObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The AM/PM marker is set once per resume from the current time and is not updated while
        // the fragment stays visible.
        if (DateFormat.is24HourFormat(getActivity())) {
            amPm.setVisibility(View.GONE);
        } else {
            amPm.setVisibility(View.VISIBLE);
            amPm.setText(DateFormat.format("aaa", System.currentTimeMillis()));
        }


        // Passing true also reports changes to URIs beneath this setting; this registration is
        // paired with the unregister in onPause.
        contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.NEXT_ALARM_FORMATTED),
                true,
                alarmObserver);

        // Alarm, weather and date pattern are all re-read on every resume, since settings such as
        // locale may have changed while paused.
        updateAlarm();
        onWeatherUpdated();
        setTextClockPattern();
    }

    @Override
    public synchronized void onWeatherUpdated() {
        logger.d("InfoFragment.onWeatherUpdated()");
        long start = System.currentTimeMillis();

        // Skips all view work when the fragment is not attached to an activity, because resource
        // and activity lookups below need one.
        if (isAdded()) {
            // Text and icon are reset first, so missing or stale data leaves an empty temperature
            // and the noweather icon.
            temperature.setText("");
            weatherIcon.setImageResource(R.drawable.noweather);

            CurrentForecastModel weatherData = sysPrefs.getCurrentWeather();

            if (weatherData != null) {
                long weatherValidForMillis = sysPrefs.getLong(
                        SystemPreferences.WEATHER_VALID_FOR,
                        GlanceApplication.Constants.WEATHER_VALID_FOR_DEFAULT);

                // Observation time is in seconds and is scaled to milliseconds. The data counts as
                // valid only if its age is below the WEATHER_VALID_FOR preference, or the
                // application default; with a one-hour window, data observed 90 minutes ago leaves
                // the reset state.
                Date observationDate = new Date(weatherData.getObservationTime() * 1000L);

                if ((System.currentTimeMillis() - observationDate.getTime()) < weatherValidForMillis) {
                    String weatherIconFileName = WundergroundIconUtil.getWeatherIconFileName(weatherData.getIconURL());

                    logger.d("InfoFragment.onWeatherUpdated(): WU weather icon: %s", weatherIconFileName);

                    // Lookup weather icon drawable resource
                    int iconId = getResources().getIdentifier(weatherIconFileName, "drawable",
                            getActivity().getPackageName());

                    // Get current temperature in user pref units
                    float temp;

                    if (UserPreferences.get().getWeatherUnits() ==
                            UserPreferences.WeatherUnit.Metric) {
                        temp = weatherData.getTempC();
                    } else {
                        temp = weatherData.getTempF();
                    }

                    // Show the temperature rounded up
                    String tempStr = getString(
                            R.string.weather_temp_format, ((int)Math.ceil(temp)));
                    // Math.ceil rounds up before the int cast, so 21.2 shows as 22 and -3.7 as -3.
                    temperature.setText(tempStr);

                    if (iconId > 0) {
                        weatherIcon.setImageResource(iconId);
                    } else {
                        logger.e("InfoFragment.onWeatherUpdated(): no icon resource found for: " +
                                "%s", weatherIconFileName);
                        // Clear image, no sense showing the last displayed icon
                        weatherIcon.setImageDrawable(null);
                    }
                } else {
                    logger.i("InfoFragment.onWeatherUpdated(): weather data no longer valid. observationDate:" + observationDate);
                }
            } else {
                logger.i("InfoFragment.onWeatherUpdated(): weather data unavailable");
            }
        }

        logger.d("InfoFragment.onWeatherUpdated(): took %dms",
                System.currentTimeMillis() - start);
    }

    @Override
    public void onClick(View view) {
        // Clock taps try, in order: a saved clock package that is still installed, then the stock
        // clock intent, then the picker to choose one.
        if (view.getId() == R.id.clock_container) {
            String clockPackageName = UserPreferences.get().getClockPackage();

            if (clockPackageName != null &&
                    PackageToolBox.get().packageExists(clockPackageName)) {
                // We have a custom clock set
                startActivity(PackageToolBox.get().getLaunchIntentForPackage(clockPackageName));
            } else if (stockClockIntent != null) {
                // Start the stock clock if we can find it
                startActivity(stockClockIntent);
            } else {
                showPicker();
            }
        }
        if (view.getId() == R.id.weather_container) {
            // WeatherService is started through WakeLockManager when an activity is available, and
            // then the host activity is notified of the tap.
            if (getActivity() != null) WakeLockManager.startWakeLockService(getActivity(), WeatherService.class);
            infoFragmentClickListener.onWeatherClicked();
        }
    }

    private void showPicker() {
        // A new picker is built on every call and replaces the stored reference that onPause
        // dismisses.
        appPicker = new AppPicker(getActivity(), getString(R.string.choose_clock));

        appPicker.setOnAppPickerItemSelectedListener(new AppPicker.OnAppPickerItemSelectedListener() {
            @Override
            public void onAppPickerItemSelected(ResolveInfo info) {
                // Use the package name of the app to launch
                UserPreferences.get().setClockPackage(info.activityInfo.packageName);
                // The chosen package is saved first, so later taps launch it directly through the
                // first branch of onClick.
                startActivity(PackageToolBox.get().getLaunchIntentForPackage(
                        info.activityInfo.packageName));
            }
        });

        appPicker.show();
    }

    /** Sets the view state of the alarm view. */
    private void updateAlarm() {
        // A null or empty string from NextAlarm hides the whole alarm container.
        String formattedAlarm = NextAlarm.get(getActivity());
        if (!TextUtils.isEmpty(formattedAlarm)) {
            alarmContainer.setVisibility(View.VISIBLE);
            alarm.setText(formattedAlarm);
        } else {
            alarmContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only a long press on the clock is consumed; returning true stops the normal click from
        // also firing.
        boolean retval = false;

        if (view.getId() == R.id.clock_container) {
            showPicker();
            retval = true;
        }

        return retval;
    }
}
