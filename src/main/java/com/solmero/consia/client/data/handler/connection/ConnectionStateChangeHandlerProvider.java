package com.solmero.consia.client.data.handler.connection;

import com.google.inject.Provider;

/**
 * Gives a new {@link ConnectionStateChangeHandler} on every injection.
 */
public class ConnectionStateChangeHandlerProvider implements Provider<ConnectionStateChangeHandler> {

  @Override
  public ConnectionStateChangeHandler get() {
    return new ConnectionStateChangeHandler();
  }
}
