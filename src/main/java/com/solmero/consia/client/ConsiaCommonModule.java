package com.solmero.consia.client;

import com.google.inject.AbstractModule;

/**
 * Bindings the engine shares with every host app: what the app's injected classes need that the
 * app's own module does not bind. Context and the system services come from RoboGuice's default
 * module.
 */
public class ConsiaCommonModule extends AbstractModule {

  @Override
  protected void configure() {
  }
}
