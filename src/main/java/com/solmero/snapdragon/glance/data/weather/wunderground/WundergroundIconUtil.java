package com.solmero.snapdragon.glance.data.weather.wunderground;

import java.net.URL;

/**
 * A utility class to extract weather icon names from URL paths.
 * 
 * 
 */
public class WundergroundIconUtil {

	private WundergroundIconUtil() {
		// Prevent instantiation.
	}

	/**
	 * Extract the weather icon file name from the wunderground URL. For example, nt_rain would be extracted from
	 * nt_rain.gif. Define the corresponding drawable resources for Glance to find the icon to render.
	 * 
	 * @param forecastIconUrl - Location of the icon
	 * @return the icon name
	 */
	public static String getWeatherIconFileName(URL forecastIconUrl) {
		String[] splitURL = forecastIconUrl.getPath().split("\\/");
		String imageFileName = splitURL[splitURL.length - 1];
		// For nt_rain.gif this gives nt_rain. The last path segment must contain a dot, otherwise
		// lastIndexOf returns -1 and substring throws.
		int extensionIndex = imageFileName.lastIndexOf('.');
		imageFileName = imageFileName.substring(0, extensionIndex);
		return imageFileName;
	}
}
