package com.solmero.snapdragon.glance.data.weather.wunderground.daily.model;

/**
 * Gson target for the "maxwind" and "avewind" objects.
 */
public class Wind {

    private int mph;

    private int kph;

    private String dir;

    private int degrees;

    @Override
    public String toString() {
        return "Wind{mph=" + mph + ", kph=" + kph + ", dir='" + dir + "', degrees=" + degrees + '}';
    }
}
