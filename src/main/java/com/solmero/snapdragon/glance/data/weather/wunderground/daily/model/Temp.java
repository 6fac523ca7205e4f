package com.solmero.snapdragon.glance.data.weather.wunderground.daily.model;

/**
 * Gson target for a "high" or "low" temperature. Kept as Strings, since the API may send "".
 */
public class Temp {

    private String fahrenheit;

    private String celsius;

    public String getFahrenheit() {
        return fahrenheit;
    }

    public String getCelsius() {
        return celsius;
    }

    @Override
    public String toString() {
        return "Temp{fahrenheit='" + fahrenheit + "', celsius='" + celsius + "'}";
    }
}
