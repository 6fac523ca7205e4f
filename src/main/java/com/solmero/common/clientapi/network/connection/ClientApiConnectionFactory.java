package com.solmero.common.clientapi.network.connection;

import com.solmero.consia.logging.Logger;

import java.util.Properties;

/**
 * Creates a client API connection from its settings.
 *
 * @param <T> the client API type
 */
public interface ClientApiConnectionFactory<T> {

  /**
   * @param properties - server addresses and connection settings
   * @param logger - logger the connection writes to
   * @param contextIdentifier - name of the calling application
   * @return the client API
   */
  T getClientApiConnection(Properties properties, Logger logger, String contextIdentifier);
}
