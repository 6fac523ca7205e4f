/*
 * Top-level object that Gson fills from the hourly reply. Only its "hourly_forecast" array is
 * read, and other top-level keys are ignored. The list stays null when that key is absent.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wrapper class for json parsing.
 */
public class HourlyForecastModelHolder {
    @SerializedName("hourly_forecast")
    private List<HourlyForecastModel> forecastModels;

    public List<HourlyForecastModel> getForecastModels() {
        return forecastModels;
    }

    public void setForecastModels(
            List<HourlyForecastModel> forecastModels) {
        this.forecastModels = forecastModels;
    }
    
    /**
     * The list's own toString is used, and it prints each element through
     * HourlyForecastModel.toString.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("HourlyForecastModelHolder");
        sb.append("{forecasts=").append(forecastModels);
        sb.append('}');
        return sb.toString();
    }
}
