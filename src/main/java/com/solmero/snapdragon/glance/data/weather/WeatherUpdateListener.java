package com.solmero.snapdragon.glance.data.weather;

/**
 * Provides constant(s) for weather update event(s).
 * 
 * 
 */
public interface WeatherUpdateListener {

	/**
	 * Should be triggered every time the weather is updated.
	 */
	public static final String WEATHER_UPDATED = "com.solmero.snapdragon.glance.WEATHER_UPDATED";

	/**
	 * This is the callback form; WeatherService itself signals updates only by broadcasting
	 * WEATHER_UPDATED.
	 */
	void onWeatherUpdated();
}
