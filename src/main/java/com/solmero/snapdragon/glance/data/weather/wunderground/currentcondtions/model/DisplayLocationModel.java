package com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.model;

/**
 * Gson target for the "display_location" object of the current observation.
 */
public class DisplayLocationModel {

    /**
     * Place name for display, such as "Town, ST".
     */
    private String full;

    public String getFull() {
        return full;
    }

    @Override
    public String toString() {
        return "DisplayLocationModel{full='" + full + "'}";
    }
}
