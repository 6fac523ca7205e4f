package com.solmero.consia.clientapi.network;

/**
 * Client API of the cloud servers.
 */
public interface NetworkApi {

  /**
   * @return the resource that takes the app's data uploads
   */
  GlanceResource getGlanceResource();
}
