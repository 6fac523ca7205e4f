/*
 * A wrapper that Gson fills from the "simpleforecast" object, turning its "forecastday" array into
 * a list of SimpleDailyForecastModel. SimpleDailyForecast reads only that list.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.daily.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SimpleDailyForecastModelHolder {

    /**
     * Null when the JSON has no "forecastday" key. An empty array gives an empty list instead.
     */
    @SerializedName("forecastday")
    private List<SimpleDailyForecastModel> simpleDailyForecastModels;

    public List<SimpleDailyForecastModel> getSimpleDailyForecastModels() {
        return simpleDailyForecastModels;
    }

    public void setSimpleDailyForecastModels(List<SimpleDailyForecastModel> simpleDailyForecastModels) {
        this.simpleDailyForecastModels = simpleDailyForecastModels;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SimpleDailyForecastModelHolder{");
        sb.append("simpleDailyForecastModels=").append(simpleDailyForecastModels);
        sb.append('}');
        return sb.toString();
    }
}
