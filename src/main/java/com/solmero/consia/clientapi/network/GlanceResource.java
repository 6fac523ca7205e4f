package com.solmero.consia.clientapi.network;

import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;

import java.io.IOException;

/**
 * The app's resource on the cloud servers.
 */
public interface GlanceResource {

  /**
   * Send a data upload.
   *
   * @param bean - the data to upload
   * @return the server's answer
   * @throws IOException if no server took the upload
   */
  DataUploadResultBean uploadData(GlanceDataUploadBean bean) throws IOException;
}
