package com.solmero.snapdragon.glance.data.weather.wunderground.daily.model;

/**
 * Gson target for the "date" object of one forecast day.
 */
public class DailyForecastDate {

    /**
     * Seconds since the epoch, sent as a string.
     */
    private String epoch;

    /**
     * Day name, such as "Monday". A String, since it goes straight to TextView.setText.
     */
    private String weekday;

    public String getWeekDay() {
        return weekday;
    }

    @Override
    public String toString() {
        return "DailyForecastDate{epoch='" + epoch + "', weekday='" + weekday + "'}";
    }
}
