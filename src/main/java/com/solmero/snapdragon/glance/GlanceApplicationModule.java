/*
 * Guice module that sets out the application's dependency bindings. It installs ConsiaCommonModule
 * and binds several types to providers, SystemUpdate to one fixed instance and ConsiaService to
 * RemoteServiceImpl. It also binds three named constants and logs how long configuration took.
 */
package com.solmero.snapdragon.glance;

import com.google.common.base.Stopwatch;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.solmero.consia.client.ConsiaCommonModule;
import com.solmero.consia.client.data.handler.connection.ConnectionStateChangeHandler;
import com.solmero.consia.client.data.handler.connection.ConnectionStateChangeHandlerProvider;
import com.solmero.consia.client.events.wifi.capture.WifiCapturer;
import com.solmero.consia.client.events.wifi.capture.WifiCapturerProvider;
import com.solmero.consia.client.property.SystemUpdate;
import com.solmero.consia.client.property.impl.ConsiaSystemUpdateImpl;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.client.queryapi.impl.RemoteServiceImpl;
import com.solmero.consia.client.serverapi.DeviceInfoProvider;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.ml.classifiers.ClassifierConstants;
import com.solmero.consia.network.file.DeviceInfo;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

public class GlanceApplicationModule extends AbstractModule {
  private static final Logger logger = GlanceLoggerFactory.getLogger();

  @Override
  protected void configure() {
    Stopwatch stopwatch = Stopwatch.createStarted();
    install(new ConsiaCommonModule());
    // DeviceInfo is the only singleton-scoped binding here; WifiCapturer and
    // ConnectionStateChangeHandler are unscoped, so their providers are asked again for each
    // injection.
    bind(DeviceInfo.class).toProvider(DeviceInfoProvider.class).in(Scopes.SINGLETON);
    bind(WifiCapturer.class).toProvider(WifiCapturerProvider.class);
    bind(ConnectionStateChangeHandler.class).toProvider(ConnectionStateChangeHandlerProvider.class);
    // The single ConsiaSystemUpdateImpl is created while the module configures and is shared by
    // every injection of SystemUpdate.
    bind(SystemUpdate.class).toInstance(new ConsiaSystemUpdateImpl());
    bind(ConsiaService.class).to(RemoteServiceImpl.class);
    // Joins three prediction types with commas, with no spaces, into the string injected as
    // "appMlModelsList".
    String appModels = ClassifierConstants.PredictionType.BATTERYDRAIN +
      "," + ClassifierConstants.PredictionType.CONTACTS +
      "," + ClassifierConstants.PredictionType.MOST_LIKELY_APPS;

    bindConstant().annotatedWith(Names.named("appMlModelsList")).to(appModels);
    bindConstant().annotatedWith(Names.named("ILM_ENABLED")).to(false);
    bindConstant().annotatedWith(Names.named("context_identifier")).to("Glance");
    // Stopping the stopwatch here covers every binding made above.
    logger.d("Guice Module (%s) initialised in: %s", toString(), stopwatch.stop());
  }
}
