/*
 * Fetches current weather conditions for a coordinate and parses them into a CurrentForecastModel.
 * The instance getForecast builds a WeatherUrl from the latitude, the longitude and two string
 * resources read through the stored Context. It downloads JSON with JSONHttpClient and passes the
 * text to the static overload. That overload extracts the "current_observation" object with
 * org.json, turns it back into text and lets Gson map it onto the model. Both methods catch every
 * exception, log it and return null, so callers get null for any network or parse failure.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions;

import android.content.Context;

import com.google.gson.Gson;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.weather.wunderground.ForecastProvider;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherUrl;
import com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.model.CurrentForecastModel;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.JSONHttpClient;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class CurrentForecast implements ForecastProvider<CurrentForecastModel> {

    private static final Logger logger = GlanceLoggerFactory.getLogger();
    private final Context context;

    /**
     * Private, so instances come only from create. The Context is kept for resource lookups and is
     * passed on to WeatherUrl.
     */
    private CurrentForecast(final Context context) {
        this.context = context;
    }

    /**
     * Works on any JSON text without a network call. For {"current_observation":{"temp_c":21.5}}
     * it returns a model with tempC 21.5, and unset fields stay at 0 or null. A missing
     * "current_observation" key makes getJSONObject throw, which is logged and yields null, as
     * does null input.
     */
    @Nullable
    public static CurrentForecastModel getForecast(final String json) {
        CurrentForecastModel currentForecastModel = null;
        if (json != null) {
            try {
                long start = System.currentTimeMillis();
                final JSONObject rootObject = new JSONObject(json);
                final JSONObject forecastObject = rootObject.getJSONObject("current_observation");
                final Gson gson = new Gson();
                currentForecastModel = gson.fromJson(forecastObject.toString(), CurrentForecastModel.class);
                // Logs elapsed wall-clock time. For example, a start of 1000 and an end of 1042
                // logs 42ms.
                logger.d("CurrentForecast.getForecast(): Successfully parsed weather data in %dms",
                        (System.currentTimeMillis() - start));
            } catch (final Exception e) {
                logger.e("CurrentForecast.getForecast(): Error while retrieving weather from wunderground", e);
            }
        }
        return currentForecastModel;
    }

    public static CurrentForecast create(final Context context) {
        return new CurrentForecast(context);
    }

    @Override
    @Nullable
    public CurrentForecastModel getForecast(final double latitude, final double longitude) {
        CurrentForecastModel currentForecastModel = null;
        try {
            long start = System.currentTimeMillis();
            // Both resource strings are read again on every call, so they reflect the Context's
            // current resources.
            final WeatherUrl weatherUrl = new WeatherUrl(this.context,
                    this.context.getString(R.string.weather_api_current_conditions_url),
                    this.context.getString(R.string.weather_api_key), latitude, longitude);
            logger.d("CurrentForecast.getForecast(): Forecast url: " + weatherUrl);
            final String json = JSONHttpClient.getJSON(weatherUrl.create());
            logger.d("CurrentForecast.getForecast(): Successfully retrieved weather data in %dms", (System.currentTimeMillis() - start));
            // Parse errors are caught inside the static overload, so the catch below only sees
            // failures from building the URL or fetching. A null body from the client still
            // reaches this call and gives null.
            currentForecastModel = getForecast(json);
        } catch (final Exception e) {
            logger.e("CurrentForecast.getForecast(): Error while retrieving weather from wunderground", e);
        }
        return currentForecastModel;
    }

}
