/*
 * A data holder for one day of the daily forecast, filled by Gson from one element of the
 * "forecastday" array. Fields are bound to JSON keys by SerializedName or, when unannotated, by
 * field name. Nested objects map onto DailyForecastDate, Temp, Measurement and Wind. Absent keys
 * leave ints at 0 and references at null, so a missing humidity cannot be told apart from a
 * reading of 0. Getters and setters hold no logic, and toString renders every field, nested ones
 * through their own toString.
 */
package com.solmero.snapdragon.glance.data.weather.wunderground.daily.model;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

public class SimpleDailyForecastModel {

    /**
     * Bound to the JSON key "date" rather than a key matching the field name. Renaming the field
     * is safe, but changing the annotation is not.
     */
    @SerializedName("date")
    private DailyForecastDate dailyForecastDate;

    /**
     * Unannotated, so it is read from the key "period". Stays 0 if that key is missing.
     */
    private int period;

    /**
     * The "high" and "low" objects each become a Temp. Either is null when the day has no such
     * entry.
     */
    @SerializedName("high")
    private Temp tempHigh;

    @SerializedName("low")
    private Temp tempLow;

    /**
     * conditions and icon have no annotation and match JSON keys of the same names.
     */
    private String conditions;

    private String icon;

    /**
     * Gson builds a java.net.URL from this string. Malformed text makes the whole parse throw, so
     * SimpleDailyForecast returns null for every day, not just this one.
     */
    @SerializedName("icon_url")
    private URL iconUrl;

    /**
     * The field name differs from the key "skyicon", so only the annotation binds it.
     */
    @SerializedName("skyicon")
    private String skyIcon;

    /**
     * Kept as the raw string from the key "pop", with no numeric conversion here. Callers that
     * need a number must parse it themselves.
     */
    private String pop;

    /**
     * Quantitative precipitation forecast for the whole day, the day and the night.
     */
    @SerializedName("qpf_allday")
    private Measurement qpfAllDay;

    @SerializedName("qpf_day")
    private Measurement qpfDay;

    @SerializedName("qpf_night")
    private Measurement qpfNight;

    /**
     * Snow amounts use the same Measurement type and the same all-day, day and night split as the
     * precipitation fields above.
     */
    @SerializedName("snow_allday")
    private Measurement snowAllDay;

    @SerializedName("snow_day")
    private Measurement snowDay;

    @SerializedName("snow_night")
    private Measurement snowNight;

    /**
     * Maximum and average wind come from "maxwind" and "avewind", and both map onto Wind. Each is
     * null when its key is absent.
     */
    @SerializedName("maxwind")
    private Wind maxWind;

    @SerializedName("avewind")
    private Wind averageWind;

    /**
     * The three humidity keys are read as ints, and a missing key gives 0.
     */
    @SerializedName("avehumidity")
    private int averageHumidity;

    @SerializedName("maxhumidity")
    private int maxHumidity;

    @SerializedName("minhumidity")
    private int minHumidity;

    /**
     * Setters let a model be built or adjusted by hand without JSON. Gson itself writes the fields
     * directly.
     */
    public DailyForecastDate getDailyForecastDate() {
        return dailyForecastDate;
    }

    public void setDailyForecastDate(DailyForecastDate dailyForecastDate) {
        this.dailyForecastDate = dailyForecastDate;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public Temp getTempHigh() {
        return tempHigh;
    }

    public void setTempHigh(Temp tempHigh) {
        this.tempHigh = tempHigh;
    }

    public Temp getTempLow() {
        return tempLow;
    }

    public void setTempLow(Temp tempLow) {
        this.tempLow = tempLow;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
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

    public String getSkyIcon() {
        return skyIcon;
    }

    public void setSkyIcon(String skyIcon) {
        this.skyIcon = skyIcon;
    }

    public String getPop() {
        return pop;
    }

    public void setPop(String pop) {
        this.pop = pop;
    }

    public Measurement getQpfAllDay() {
        return qpfAllDay;
    }

    public void setQpfAllDay(Measurement qpfAllDay) {
        this.qpfAllDay = qpfAllDay;
    }

    public Measurement getQpfDay() {
        return qpfDay;
    }

    public void setQpfDay(Measurement qpfDay) {
        this.qpfDay = qpfDay;
    }

    public Measurement getQpfNight() {
        return qpfNight;
    }

    public void setQpfNight(Measurement qpfNight) {
        this.qpfNight = qpfNight;
    }

    public Measurement getSnowAllDay() {
        return snowAllDay;
    }

    public void setSnowAllDay(Measurement snowAllDay) {
        this.snowAllDay = snowAllDay;
    }

    public Measurement getSnowDay() {
        return snowDay;
    }

    public void setSnowDay(Measurement snowDay) {
        this.snowDay = snowDay;
    }

    public Measurement getSnowNight() {
        return snowNight;
    }

    public void setSnowNight(Measurement snowNight) {
        this.snowNight = snowNight;
    }

    public Wind getMaxWind() {
        return maxWind;
    }

    public void setMaxWind(Wind maxWind) {
        this.maxWind = maxWind;
    }

    public Wind getAverageWind() {
        return averageWind;
    }

    public void setAverageWind(Wind averageWind) {
        this.averageWind = averageWind;
    }

    public int getAverageHumidity() {
        return averageHumidity;
    }

    public void setAverageHumidity(int averageHumidity) {
        this.averageHumidity = averageHumidity;
    }

    public int getMaxHumidity() {
        return maxHumidity;
    }

    public void setMaxHumidity(int maxHumidity) {
        this.maxHumidity = maxHumidity;
    }

    public int getMinHumidity() {
        return minHumidity;
    }

    public void setMinHumidity(int minHumidity) {
        this.minHumidity = minHumidity;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes. Null references append as the text "null",
        // so a partly filled day still prints.
        final StringBuilder sb = new StringBuilder("SimpleDailyForecastModel{");
        sb.append("dailyForecastDate=").append(dailyForecastDate);
        sb.append(", period=").append(period);
        sb.append(", tempHigh=").append(tempHigh);
        sb.append(", tempLow=").append(tempLow);
        sb.append(", conditions='").append(conditions).append('\'');
        sb.append(", icon='").append(icon).append('\'');
        sb.append(", iconUrl='").append(iconUrl).append('\'');
        sb.append(", skyIcon='").append(skyIcon).append('\'');
        sb.append(", pop='").append(pop).append('\'');
        sb.append(", qpfAllDay=").append(qpfAllDay);
        sb.append(", qpfDay=").append(qpfDay);
        sb.append(", qpfNight=").append(qpfNight);
        sb.append(", snowAllDay=").append(snowAllDay);
        sb.append(", snowDay=").append(snowDay);
        sb.append(", snowNight=").append(snowNight);
        sb.append(", maxWind=").append(maxWind);
        sb.append(", averageWind=").append(averageWind);
        sb.append(", averageHumidity=").append(averageHumidity);
        sb.append(", maxHumidity=").append(maxHumidity);
        sb.append(", minHumidity=").append(minHumidity);
        sb.append('}');
        return sb.toString();
    }
}
