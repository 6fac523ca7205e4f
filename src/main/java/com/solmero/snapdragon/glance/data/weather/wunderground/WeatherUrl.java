package com.solmero.snapdragon.glance.data.weather.wunderground;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

/**
 * Builds a URL to query wunderground for weather conditions.
 * 
 * 
 */
public class WeatherUrl {

	private final Context context;

	private final String apiKey;
	private final URL url;

	public WeatherUrl(Context context, String urlFormat, String apiKey, double lat, double lon) throws IOException {
		this.context = context;
		this.apiKey = apiKey;
		// Must follow the apiKey assignment, because buildURL reads that field.
		this.url = buildURL(urlFormat, lat, lon);
	}

	/**
	 * Create initialized URL
	 * 
	 * @param urlFormat
	 * @return URL object
	 * @throws IOException
	 */
	private URL buildURL(String urlFormat, double lat, double lon) throws IOException {
		// For example, 51.5 and -0.12 give 51.5,-0.12. urlFormat takes the API key first and then
		// these coordinates.
		String coordinates = lat + "," + lon;
		return new URL(String.format(urlFormat, apiKey, coordinates));
	}

	/**
	 * Get URL object
	 * 
	 * @return URL object
	 */
	public URL create() {
		return url;
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
