package com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model;

/**
 * Gson target for the "wdir" object: compass point and degrees, both strings.
 */
public class WindDirection {

    private String dir;

    private String degrees;

    @Override
    public String toString() {
        return "WindDirection{dir='" + dir + "', degrees='" + degrees + "'}";
    }
}
