package com.solmero.consia.app.common;

import android.content.Context;

import com.solmero.consia.client.serverapi.DeviceInfoProvider;
import com.solmero.consia.network.file.DeviceInfo;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Helpers of the engine's device identity and display.
 */
public final class SnapdragonSystemUtils {
  private static final Pattern CIID =
      Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

  private SnapdragonSystemUtils() {
  }

  /**
   * Rounds down to a multiple of step, for example 45 to 40 with a step of 10.
   */
  public static int roundDownToNearest(int value, int step) {
    return value - value % step;
  }

  /**
   * @param deviceInfo this device's info; when null (not injected) it is read anew
   * @return MODEL-maxCpuMHz-RELEASE/DISPLAY, the form of the app's own device id
   */
  public static String getDeviceId(DeviceInfo deviceInfo) {
    if (deviceInfo == null) {
      deviceInfo = new DeviceInfoProvider().get();
    }
    return deviceInfo.getModel() + "-" + deviceInfo.getMaxCpuFrequency() + "-"
        + deviceInfo.getOsRelease() + "/" + deviceInfo.getDisplay();
  }

  /**
   * @return whether ciid is a client installation id as {@link #generateCiid} makes them
   */
  public static boolean isValidCiid(String ciid) {
    return ciid != null && CIID.matcher(ciid).matches();
  }

  /**
   * @return a new random client installation id
   */
  public static String generateCiid(Context context) {
    return UUID.randomUUID().toString();
  }
}
