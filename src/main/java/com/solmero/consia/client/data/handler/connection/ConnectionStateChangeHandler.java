package com.solmero.consia.client.data.handler.connection;

/**
 * The engine's handler of network connection changes, bound for injection. No code here hands it
 * connection changes.
 */
public class ConnectionStateChangeHandler {
}
