/*
 * A plain data holder that Gson fills from the "current_observation" object of a
 * current-conditions response. Each field is bound to a JSON key by its SerializedName, or by its
 * own name when it has no annotation. Keys missing from the JSON leave numbers at 0 and objects at
 * null, so a 0 temperature can also mean the key was absent. Getters and setters pass the fields
 * through unchanged.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class CurrentForecastModel {

    @SerializedName("temp_c")
    private float tempC;

    @SerializedName("temp_f")
    private float tempF;

    /**
     * Has no SerializedName, so Gson matches the JSON key "icon" by field name. Renaming the field
     * changes which key it reads.
     */
    private String icon;

    /**
     * Gson converts the JSON string into a java.net.URL while parsing. Malformed URL text
     * therefore fails the whole parse, and CurrentForecast turns that into null.
     */
    @SerializedName("icon_url")
    private URL iconURL;

    @SerializedName("weather")
    private String weatherCondition;

    @SerializedName("observation_epoch")
    private int observationTime;

    /**
     * Nested JSON object mapped onto DisplayLocationModel. Stays null when "display_location" is
     * absent.
     */
    @SerializedName("display_location")
    private DisplayLocationModel displayLocation;

    public float getTempC() {
        return tempC;
    }

    public void setTempC(float tempC) {
        this.tempC = tempC;
    }

    public float getTempF() {
        return tempF;
    }

    public void setTempF(float tempF) {
        this.tempF = tempF;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public URL getIconURL() {
        return iconURL;
    }

    public void setIconURL(URL iconURL) {
        this.iconURL = iconURL;
    }

    public String getWeatherCondition() {
        return weatherCondition;
    }

    public void setWeatherCondition(String weatherCondition) {
        this.weatherCondition = weatherCondition;
    }

    public int getObservationTime() {
        return observationTime;
    }

    public void setObservationTime(int observationTime) {
        this.observationTime = observationTime;
    }

    public DisplayLocationModel getDisplayLocation() {
        return displayLocation;
    }

    public void setDisplayLocation(DisplayLocationModel displayLocation) {
        this.displayLocation = displayLocation;
    }

    @Override
    public String toString() {
        // Null references are appended as the text "null", so this never throws on a partly filled
        // model.
        final StringBuilder sb = new StringBuilder("CurrentForecastData{");
        sb.append("tempC=").append(tempC);
        sb.append(", tempF=").append(tempF);
        sb.append(", icon='").append(icon).append('\'');
        sb.append(", iconURL=").append(iconURL);
        sb.append(", weatherCondition='").append(weatherCondition).append('\'');
        sb.append(", observationTime=").append(observationTime);
        sb.append('}');
        return sb.toString();
    }
}
