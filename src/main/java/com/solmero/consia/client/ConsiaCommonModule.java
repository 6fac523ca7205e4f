package com.solmero.consia.client;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.snapdragon.glance.util.NetworkApiProvider;

/**
 * Bindings the engine shares with every host app: what the app's injected classes need that the
 * app's own module does not bind. Context and the system services come from RoboGuice's default
 * module.
 */
public class ConsiaCommonModule extends AbstractModule {

  @Override
  protected void configure() {
  }

  /**
   * The cloud client API, on the servers of the engine properties SERVER_URL and SERVER_URL2.
   */
  @Provides
  NetworkApi provideNetworkApi() {
    ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      PropertyDao properties = db.getPropertyDao();
      return new NetworkApiProvider(properties.getStringProperty("SERVER_URL"),
          properties.getStringProperty("SERVER_URL2")).get();
    } finally {
      db.release();
    }
  }
}
