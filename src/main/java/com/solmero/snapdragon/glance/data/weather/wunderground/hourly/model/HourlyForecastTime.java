package com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the "FCTTIME" object of one forecast hour.
 */
public class HourlyForecastTime {

    /**
     * Seconds since the epoch. The API sends it as a string, which Gson reads as an int.
     */
    @SerializedName("epoch")
    private int epochTime;

    public int getEpochTime() {
        return epochTime;
    }

    @Override
    public String toString() {
        return "HourlyForecastTime{epochTime=" + epochTime + '}';
    }
}
