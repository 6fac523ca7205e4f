/*
 * Fetches the multi-day forecast for a coordinate and returns it as a list of
 * SimpleDailyForecastModel. getForecast builds a WeatherUrl from the daily-conditions URL and API
 * key resources, read through the stored Context, and downloads JSON with JSONHttpClient. It then
 * walks "forecast" and "simpleforecast" with org.json and lets Gson map that subtree onto
 * SimpleDailyForecastModelHolder, whose list is returned. Any exception along the way is logged
 * and becomes a null result.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.daily;

import android.content.Context;

import com.google.gson.Gson;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.weather.wunderground.ForecastProvider;
import com.solmero.snapdragon.glance.data.weather.wunderground.WeatherUrl;
import com.solmero.snapdragon.glance.data.weather.wunderground.daily.model.SimpleDailyForecastModel;
import com.solmero.snapdragon.glance.data.weather.wunderground.daily.model.SimpleDailyForecastModelHolder;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.util.JSONHttpClient;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class SimpleDailyForecast implements ForecastProvider<List<SimpleDailyForecastModel>> {

    private static final Logger logger = GlanceLoggerFactory.getLogger();
    private final Context context;

    /**
     * Private, so instances come only from create. The Context is kept for resource lookups.
     */
    private SimpleDailyForecast(Context context) {
        this.context = context;
    }

    public static SimpleDailyForecast create(final Context context) {
        return new SimpleDailyForecast(context);
    }

    @Nullable
    @Override
    public List<SimpleDailyForecastModel> getForecast(double latitude, double longitude) {
        List<SimpleDailyForecastModel> simpleDailyForecastModels = null;
        try {
            final WeatherUrl weatherUrl = new WeatherUrl(this.context,
                    this.context.getString(R.string.weather_api_daily_conditions_url),
                    this.context.getString(R.string.weather_api_key), latitude, longitude);
            logger.d("SimpleDailyForecast.getForecast(): Forecast url: " + weatherUrl);
            final String json = JSONHttpClient.getJSON(weatherUrl.create());
            // A null body skips parsing, and the method returns null without logging an error.
            if (json != null) {
                // start is taken after the fetch, so the logged time covers parsing and mapping
                // only.
                long start = System.currentTimeMillis();
                final JSONObject rootObject = new JSONObject(json);
                // Each getJSONObject throws when its key is missing, which sends control to the
                // catch below. For example, a body of {"error":{}} yields null.
                final JSONObject forecastObject = rootObject.getJSONObject("forecast");
                final JSONObject simpleForecastModelsObject = forecastObject.getJSONObject("simpleforecast");
                final Gson gson = new Gson();
                SimpleDailyForecastModelHolder holder = gson.fromJson(simpleForecastModelsObject.toString(), SimpleDailyForecastModelHolder.class);
                // The holder is not null here because Gson was given object text. Its list is null
                // when "forecastday" is absent, and that null is returned as is.
                simpleDailyForecastModels = holder.getSimpleDailyForecastModels();
                logger.d("SimpleDailyForecast.getForecast(): Successfully retrieved and parsed weather data in %dms",
                        (System.currentTimeMillis() - start));
            }

        } catch (final Exception e) {
            logger.e("SimpleDailyForecast.getForecast(): Error while retrieving weather from wunderground", e);
        }
        return simpleDailyForecastModels;
    }
}
