package com.solmero.snapdragon.glance.data.predict;

import android.app.Application;
import android.content.Context;

import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.snapdragon.glance.GlanceApplication;

import java.util.List;

import roboguice.RoboGuice;

/**
 * The app's connection to the prediction engine, which runs in this process: the engine's
 * {@link ConsiaService} is the one the application's injector binds.
 */
public class PredictApi {

  private ConsiaService consiaService;

  private PredictApi(ConsiaService consiaService) {
    this.consiaService = consiaService;
  }

  /**
   * @throws IllegalStateException if the engine's API version is below
   *                               {@link GlanceApplication.Constants#MIN_PREDICT_API_VERSION}
   */
  public static PredictApi connect(Context context) {
    final ConsiaService consiaService = RoboGuice.getBaseApplicationInjector(
        (Application) context.getApplicationContext()).getInstance(ConsiaService.class);
    final int apiVersion = consiaService.getApiVersion();
    if (apiVersion < GlanceApplication.Constants.MIN_PREDICT_API_VERSION) {
      throw new IllegalStateException("PredictApi: engine API version " + apiVersion
          + " is below " + GlanceApplication.Constants.MIN_PREDICT_API_VERSION);
    }
    return new PredictApi(consiaService);
  }

  public List<AppResult> getPredictedApps(int maxApps) {
    return consiaService.getMostLikelyApps(maxApps);
  }

  public List<ContactResult> getPredictedContacts(int maxContacts) {
    return consiaService.getMostLikelyContacts(maxContacts);
  }

  /**
   * @param percent battery level in percent the time is counted down to
   * @return milliseconds until the battery is at percent; 0 or less means unknown
   */
  public long getBatteryTimeRemaining(int percent) {
    return consiaService.getBatteryTimeRemaining(percent);
  }

  public void disconnect() {
    consiaService = null;
  }
}
