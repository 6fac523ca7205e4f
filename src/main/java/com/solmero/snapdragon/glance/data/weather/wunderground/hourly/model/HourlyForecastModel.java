/*
 * Holds one hour of forecast data that Gson fills from an element of the "hourly_forecast" array.
 * Annotated fields take their value from the named JSON key, and unannotated ones from the key
 * equal to the field name. Nested objects go into HourlyForecastTime, Measurement and
 * WindDirection. Keys missing from the reply leave their field null. The getters and setters only
 * read and write the fields.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.hourly.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Json wrapper class for hourly forecast weather conditions from the
 * the wunderground web service.
 */
public class HourlyForecastModel {
    @SerializedName("FCTTIME")
    private HourlyForecastTime hourlyForecastTime;
    /**
     * Temperature, dew point and the other Measurement fields are nested JSON objects, not plain
     * numbers.
     */
    @SerializedName("temp")
    private Measurement temperature;
    @SerializedName("dewpoint")
    private Measurement dewPoint;
    /**
     * This field has no annotation, so Gson matches the key "condition" by field name. The same
     * holds for sky, wx, humidity, snow, pop and mslp, so renaming any of them changes which key
     * is read.
     */
    private String condition;
    @SerializedName("icon")
    private String icon;
    /**
     * Gson builds a URL from the JSON string, so a malformed value makes parsing throw.
     * getForecast catches that, and the whole list is lost rather than just this field.
     */
    @SerializedName("icon_url")
    private URL iconUrl;
    @SerializedName("fctcode")
    private String fctCode;
    private String sky;
    @SerializedName("wspd")
    private Measurement windSpeed;
    @SerializedName("wdir")
    private WindDirection windDirection;
    private String wx;
    /**
     * The UV index, humidity and pop are kept as Strings, so callers must convert them to numbers
     * themselves.
     */
    @SerializedName("uvi")
    private String uvIndex;
    private String humidity;
    @SerializedName("windchill")
    private Measurement windChill;
    @SerializedName("heatindex")
    private Measurement heatIndex;
    @SerializedName("feelslike")
    private Measurement feelsLike;
    @SerializedName("qpf")
    private Measurement qpf;
    private Measurement snow;
    private String pop;
    private Measurement mslp;

    /**
     * Any of these getters may return null when the reply lacked the matching key.
     */
    public HourlyForecastTime getHourlyForecastTime() {
        return hourlyForecastTime;
    }

    public void setHourlyForecastTime(HourlyForecastTime hourlyForecastTime) {
        this.hourlyForecastTime = hourlyForecastTime;
    }

    public Measurement getTemperature() {
        return temperature;
    }

    public void setTemperature(Measurement temperature) {
        this.temperature = temperature;
    }

    public Measurement getDewPoint() {
        return dewPoint;
    }

    public void setDewPoint(Measurement dewPoint) {
        this.dewPoint = dewPoint;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public URL getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(URL iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getFctCode() {
        return fctCode;
    }

    public void setFctCode(String fctCode) {
        this.fctCode = fctCode;
    }

    public String getSky() {
        return sky;
    }

    public void setSky(String sky) {
        this.sky = sky;
    }

    public Measurement getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(Measurement windSpeed) {
        this.windSpeed = windSpeed;
    }

    public WindDirection getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(WindDirection windDirection) {
        this.windDirection = windDirection;
    }

    public String getWx() {
        return wx;
    }

    public void setWx(String wx) {
        this.wx = wx;
    }

    public String getUvIndex() {
        return uvIndex;
    }

    public void setUvIndex(String uvIndex) {
        this.uvIndex = uvIndex;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public Measurement getWindChill() {
        return windChill;
    }

    public void setWindChill(Measurement windChill) {
        this.windChill = windChill;
    }

    public Measurement getHeatIndex() {
        return heatIndex;
    }

    public void setHeatIndex(Measurement heatIndex) {
        this.heatIndex = heatIndex;
    }

    public Measurement getFeelsLike() {
        return feelsLike;
    }

    public void setFeelsLike(Measurement feelsLike) {
        this.feelsLike = feelsLike;
    }

    public Measurement getQpf() {
        return qpf;
    }

    public void setQpf(Measurement qpf) {
        this.qpf = qpf;
    }

    public Measurement getSnow() {
        return snow;
    }

    public void setSnow(Measurement snow) {
        this.snow = snow;
    }

    public String getPop() {
        return pop;
    }

    public void setPop(String pop) {
        this.pop = pop;
    }

    public Measurement getMslp() {
        return mslp;
    }

    public void setMslp(Measurement mslp) {
        this.mslp = mslp;
    }

    /**
     * Builds a debug string of every field. Text fields are wrapped in single quotes, nested
     * objects use their own toString, and null fields print as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HourlyForecastModel");
        sb.append("{forecastTime=").append(hourlyForecastTime);
        sb.append(", temperature=").append(temperature);
        sb.append(", dewPoint=").append(dewPoint);
        sb.append(", condition='").append(condition).append('\'');
        // The icon field is printed under the label "logo", so search output for that label, not
        // "icon".
        sb.append(", logo='").append(icon).append('\'');
        sb.append(", iconUrl='").append(iconUrl).append('\'');
        sb.append(", fctCode=").append(fctCode);
        sb.append(", sky=").append(sky);
        sb.append(", windSpeed=").append(windSpeed);
        sb.append(", windDirection=").append(windDirection);
        sb.append(", wx='").append(wx).append('\'');
        sb.append(", uvIndex=").append(uvIndex);
        sb.append(", humidity=").append(humidity);
        sb.append(", windChill=").append(windChill);
        sb.append(", heatIndex=").append(heatIndex);
        sb.append(", feelsLike=").append(feelsLike);
        sb.append(", qpf=").append(qpf);
        sb.append(", snow=").append(snow);
        sb.append(", pop='").append(pop).append('\'');
        sb.append(", mslp=").append(mslp);
        sb.append('}');
        return sb.toString();
    }
}
