/*
 * Supplies a new DeviceInfo on each get() call, built from the Build model, release and display
 * strings and the maximum CPU frequency that AndroidSystemUtils reports.
 */
package com.solmero.consia.client.serverapi;

import android.os.Build;

import com.google.inject.Provider;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.network.file.DeviceInfo;

/**
 * Builds the {@link DeviceInfo} of this device.
 */
public class DeviceInfoProvider implements Provider<DeviceInfo> {

  @Override
  public DeviceInfo get() {
    return new DeviceInfo(Build.MODEL, AndroidSystemUtils.getMaxCpuFrequency(),
        Build.VERSION.RELEASE, Build.DISPLAY);
  }
}
