/*
 * Checks that the network API provider, given a primary and a backup address, sends an upload to
 * the backup when the primary path is not served. It also checks that the body the server receives
 * carries the bean's ciid.
 */
package com.solmero.consia.clientapi;

import static org.junit.Assert.assertEquals;

import com.solmero.snapdragon.glance.data.StandInServer;
import com.solmero.snapdragon.glance.util.NetworkApiProvider;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;
import com.solmero.snapdragon.network.messagebeans.GlanceNotificationBean;
import com.solmero.snapdragon.network.messagebeans.GlanceNVPBean;

import java.util.ArrayList;

import org.junit.Test;

public class ConnectionFactoryTest {

  /** An upload the first server refuses goes to the backup server. */
  @Test
  public void uploadFallsBackToSecondServer() throws Exception {
    // Started before the provider so both addresses reach a live server; only the "/missing" path
    // is expected to fail.
    StandInServer server = new StandInServer();
    try {
      GlanceDataUploadBean bean = new GlanceDataUploadBean();
      bean.setCiid("c1");
      bean.setNvpList(new ArrayList<GlanceNVPBean>());
      bean.setNotificationList(new ArrayList<GlanceNotificationBean>());
      NetworkApiProvider provider = new NetworkApiProvider("http://localhost:8089/missing",
          "http://localhost:8089/backup");

      assertEquals("OK", provider.get().getGlanceResource().uploadData(bean).getResult());
      assertEquals(1, server.uploads().size());
      assertEquals("c1", server.uploads().get(0).get("ciid").getAsString());
    }
    finally {
      // Stopped in finally so a failed assertion doesn't leave the port taken.
      server.stop();
    }
  }
}
