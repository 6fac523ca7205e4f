package com.solmero.consia.client.events.wifi.capture;

import com.google.inject.Provider;

/**
 * Gives a new {@link WifiCapturer} on every injection.
 */
public class WifiCapturerProvider implements Provider<WifiCapturer> {

  @Override
  public WifiCapturer get() {
    return new WifiCapturer();
  }
}
