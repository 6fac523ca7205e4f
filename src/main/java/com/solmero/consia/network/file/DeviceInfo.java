package com.solmero.consia.network.file;

/**
 * What the engine reports about the device it runs on.
 */
public class DeviceInfo {
  private final String model;
  private final String maxCpuFrequency;
  private final String osRelease;
  private final String display;

  /**
   * @param maxCpuFrequency in MHz, or "unknown"
   */
  public DeviceInfo(String model, String maxCpuFrequency, String osRelease, String display) {
    this.model = model;
    this.maxCpuFrequency = maxCpuFrequency;
    this.osRelease = osRelease;
    this.display = display;
  }

  public String getModel() {
    return model;
  }

  public String getMaxCpuFrequency() {
    return maxCpuFrequency;
  }

  public String getOsRelease() {
    return osRelease;
  }

  public String getDisplay() {
    return display;
  }
}
