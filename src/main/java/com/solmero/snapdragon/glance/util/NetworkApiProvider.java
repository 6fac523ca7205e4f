package com.solmero.snapdragon.glance.util;

import com.solmero.common.clientapi.network.connection.ClientApiConnectionFactory;
import com.solmero.consia.clientapi.ConnectionFactory;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Utility class used to provide access to Cloud client API
 *
 */
public class NetworkApiProvider {
	/** GLANCE data Logger instance */
	private static final Logger logger = GlanceLoggerFactory.getLogger();
	/** Context identifier passed to the client API connection */
	private static final String CONTEXT_IDENTIFIER = "Glance";
	/** Connection factory to instantiate new client APIs */	
	private final ClientApiConnectionFactory<NetworkApi> clientApiConnectionFactory;
	
	/** Client API */
	private NetworkApi networkApi;

	/**
	 * The connection is created once, here; get() always returns this same instance.
	 */
	public NetworkApiProvider(String cloudUrl, String backupUrl) {
		clientApiConnectionFactory = new ConnectionFactory();
		networkApi = clientApiConnectionFactory
				.getClientApiConnection(loadProperties(cloudUrl, backupUrl), logger,
						CONTEXT_IDENTIFIER);
	}
    
    public NetworkApi get() {
    	return networkApi;
    }

	/**
	 * Builds the client API configuration. The read timeout is stored as a Long of 60000 (60 s in
	 * ms), not as a String like the other values.
	 */
	private Properties loadProperties(String cloudUrl, String backupUrl) {
		// Create configuration Properties
		Properties properties = new Properties();

		properties.put("SERVER_URL", cloudUrl);
		properties.put("SERVER_URL2", backupUrl);

		// Specify GZIP compression
		properties.put("GZIP_COMPRESSION_ENABLED",
				Boolean.toString(true));

		// Set data connection socket read timeout
		properties
				.put("HTTP_SOCKET_READ_TIMEOUT",
						TimeUnit.MILLISECONDS.convert(60L, TimeUnit.SECONDS));

		// Always "Unknown", since getImei never reads a device identifier.
		properties.put("SENDER_ID", getImei());

		properties.put("DEBUG_MODE", "false");

		return properties;
	}

	private String getImei() {
        // The device identifier is not read; a fixed placeholder is sent instead
	    return "Unknown";
	}
}
