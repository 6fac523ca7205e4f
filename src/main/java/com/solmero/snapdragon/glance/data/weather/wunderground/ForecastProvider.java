package com.solmero.snapdragon.glance.data.weather.wunderground;

/**
 * Provides forecast data for arbitrary latitude/longitude coordinates.
 * 
 * 
 * @param <F> the forecast type.
 */
public interface ForecastProvider<F> {
	/**
	 * Latitude comes first. Swapped arguments still compile, so callers must keep the order.
	 */
	F getForecast(double latitude, double longitude);
}
