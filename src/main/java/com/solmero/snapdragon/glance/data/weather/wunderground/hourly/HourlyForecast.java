/*
 * Fetches the hourly forecast for a latitude and longitude from a web weather API and turns the
 * JSON reply into a list of HourlyForecastModel objects. getForecast builds the request URL from
 * string resources through the stored Context and downloads the body with JSONHttpClient. Gson
 * then maps that body onto HourlyForecastModelHolder, whose list is returned. A null body, or any
 * exception along the way (which is logged), yields null, so callers must handle a null result.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.hourly;

import android.content.Context;

import com.google.gson.Gson;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.weather.wunderground.ForecastProvider;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherUrl;
import com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model.HourlyForecastModel;
import com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model.HourlyForecastModelHolder;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.JSONHttpClient;

import java.util.List;

import javax.annotation.Nullable;

public class HourlyForecast
        implements ForecastProvider<List<HourlyForecastModel>> {
    private static final Logger logger =
            GlanceLoggerFactory.getLogger();
    private final Context context;

    /**
     * Private, so instances come only from create.
     */
    private HourlyForecast(Context context) {
        this.context = context;
    }

    public static HourlyForecast create(Context context) {
        return new HourlyForecast(context);
    }
    
    @Nullable
    @Override
    public List<HourlyForecastModel> getForecast(double latitude,
            double longitude) {
        try {
            // The URL template and API key are read from string resources, so the Context must be
            // able to resolve both.
            WeatherUrl query =
                    new WeatherUrl(context, context.getString(R.string.weather_api_hourly_conditions_url),
                            context.getString(R.string.weather_api_key), latitude, longitude);
            logger.d("HourlyForecast.getForecast(): Forecast url: "
                            + query);
            // Retrieve the json file from the api web service.
            String jsonString = JSONHttpClient.getJSON(query.create());
            // A null body skips parsing and falls through to the final return of null.
            if (jsonString != null) {
                // Parse json and transform it to forecast models.
                long time = System.currentTimeMillis();

                // The result is whatever Gson put in the holder's list; if the reply has no
                // "hourly_forecast" key, that list is null and null is returned here too.
                List<HourlyForecastModel> hourlyConditions =
                        new Gson().fromJson(jsonString,
                                HourlyForecastModelHolder.class).getForecastModels();
                logger.d(
                        "HourlyForecast.getForecast(): Successfully retrieved and parsed weather data in %dms",
                        System.currentTimeMillis() - time);
                return hourlyConditions;
            }
        }
        catch (Exception e) {
            logger.e(
                    "HourlyForecast.getForecast(): Error while retrieving weather from wunderground",
                    e);
        }

        return null;
    }
}
