package com.solmero.consia.client.events.wifi.capture;

/**
 * The engine's capture of wifi events, bound for injection. No code here captures wifi events.
 */
public class WifiCapturer {
}
