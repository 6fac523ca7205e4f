package com.solmero.snapdragon.glance.data.weather.wunderground.daily.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for an amount of precipitation ("qpf_*": in and mm) or snow ("snow_*": in and cm).
 * Units the JSON leaves out stay null.
 */
public class Measurement {

    @SerializedName("in")
    private Double inches;

    private Double mm;

    private Double cm;

    @Override
    public String toString() {
        return "Measurement{inches=" + inches + ", mm=" + mm + ", cm=" + cm + '}';
    }
}
