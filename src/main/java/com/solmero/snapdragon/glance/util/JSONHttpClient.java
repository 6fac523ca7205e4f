package com.solmero.snapdragon.glance.util;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.annotation.Nullable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Utility class for retrieving JSON data
 *
 */
public class JSONHttpClient {
	
	/** GLANCE data Logger instance */
	private static final Logger logger = GlanceLoggerFactory.getLogger();

	/**
	 * This class should not be instantiated
	 * 
	*/
	private JSONHttpClient() {
		// Does nothing
	}
	
	/**
	 * Given a URL, gets the JSON string from the resource specified by the URL
	 * 
	 * @param url URL to retrieve data from
	 * @return JSON string
	 */
	@Nullable
	public static String getJSON(URL url) {
		// Stays null on a non-200 status or an IOException, so callers get null rather than an
		// exception.
		String jsonString = null;

		// Create an HTTP client
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		// A new client is built on every call and shut down at its end, so no connection is
		// shared between calls or left open.
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpGet getMethod = new HttpGet(url.toString());
		
		// Retrieve data from URL
		BufferedReader reader = null;
		try {
			HttpResponse response = httpClient.execute(getMethod);
			int statusCode = response.getStatusLine().getStatusCode();
			
			if (statusCode != HttpStatus.SC_OK) {
				logger.e("JSONHttpClient.getJSON(): Error %d returned while retrieving data from: %s", statusCode, url);
			} else {
				HttpEntity entity = response.getEntity();
				// InputStreamReader without a charset decodes with the platform default charset,
				// whatever the response headers declare.
				reader = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				String line;
				StringBuilder sb = new StringBuilder();
				
				// readLine strips line terminators and nothing is put back, so lines are joined
				// directly.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				
				jsonString = sb.toString();
			}
		} catch (IOException e) {
			// Aborting drops the request's connection instead of leaving it half-read.
			getMethod.abort();
			logger.e("JSONHttpClient.getJSON(): Error retrieving weather data from: %s", e, url);
		} finally {
			httpClient.getConnectionManager().shutdown();
			// reader is only set once a 200 body was opened; close errors are swallowed so they
			// never replace the result.
			if (reader != null) {
				try {
                    reader.close();
                } catch (Exception e) {
                    // Do nothing
                }
			}
		}
		return jsonString;
	}
}
