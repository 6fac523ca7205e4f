/*
 * Robolectric test that puts DetailedWeatherFragment in a bare FragmentActivity with metric units
 * and a last known network location at London's coordinates, while a StandInServer runs. It idles
 * the main looper until the fragment's weather container turns visible, and stops the server in
 * every case. It then checks the first row of the seven-day list (weekday, high and low) and the
 * first of six hourly cells (next whole hour, signed whole degrees).
 */
package com.solmero.snapdragon.glance.ui.fragments.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.StandInServer;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DetailedWeatherFragmentTest {

    /**
     * Returns the text of the TextView with the given id inside a row. The cast throws if that id
     * is some other kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The daily and hourly answers fill the day list and the hour grid. */
    @Test
    public void showsDailyAndHourlyForecasts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemPreferences.init(app);
        UserPreferences.init(app);
        // Units are set to metric, so the day row's readings below compare as Celsius whole
        // degrees.
        UserPreferences.get().setWeatherUnits(UserPreferences.WeatherUnit.Metric);
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        // Robolectric's LocationManager shadow hands this fix back as the network provider's last
        // known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);

        StandInServer server = new StandInServer();
        View root;
        long before = System.currentTimeMillis();
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            DetailedWeatherFragment fragment = DetailedWeatherFragment.newInstance();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commitNow();
            root = fragment.getView();
            // Polls for at most 30 seconds of wall time. Each pass sleeps 50 ms, then runs what is
            // due on the paused main looper, since the container only changes when posted work
            // runs. On timeout the loop just ends and the assertions below fail.
            long deadline = System.currentTimeMillis() + 30000;
            while (root.findViewById(R.id.detailed_weather_container).getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        finally {
            // Stopping in finally means a throw during setup or the wait still shuts the server
            // down.
            server.stop();
        }
        long after = System.currentTimeMillis();

        AdapterView<?> days = (AdapterView<?>) root.findViewById(R.id.detailed_weather_daily_list);
        assertEquals(7, days.getAdapter().getCount());
        View today = days.getAdapter().getView(0, null, days);
        SimpleDateFormat weekday = new SimpleDateFormat("EEEE", Locale.US);
        // The weekday is formatted in UTC with US English names, so the first row must carry the
        // UTC weekday of the start time.
        weekday.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(weekday.format(new Date(before)), text(today, R.id.day));
        // London in the stand-in's places: 11 C, high 4 above and low 4 below.
        assertEquals("15°", text(today, R.id.temperature));
        assertEquals("7°", text(today, R.id.temperature_lo));

        AdapterView<?> hours = (AdapterView<?>) root.findViewById(R.id.detailed_weather_hourly_grid);
        assertEquals(6, hours.getAdapter().getCount());
        View hour = hours.getAdapter().getView(0, null, hours);
        String format = app.getString(R.string.detailed_weather_hourly_time_format);
        String time = text(hour, R.id.time);
        // The first slot must be the next whole epoch hour after the start or end time. For
        // example, a start of 10:20:05 floors to 10:00 and gains one hour, giving 11:00. Checking
        // the end time too covers a run that crosses an hour.
        assertTrue(time, time.equals(DateFormat.format(format, (before / 3600000 + 1) * 3600000).toString())
                || time.equals(DateFormat.format(format, (after / 3600000 + 1) * 3600000).toString()));
        assertTrue(text(hour, R.id.temperature).matches("-?\\d+°"));
    }
}
