package com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model;

/**
 * Gson target for a value given in both unit systems, such as {"english":"56","metric":"13"}.
 */
public class Measurement {

    private String english;

    private String metric;

    public String getEnglish() {
        return english;
    }

    public String getMetric() {
        return metric;
    }

    @Override
    public String toString() {
        return "Measurement{english='" + english + "', metric='" + metric + "'}";
    }
}
