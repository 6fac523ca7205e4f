package com.solmero.consia.app.common.chipset.validator.impl;

import java.util.Locale;

/**
 * Tells from the OpenGL vendor and renderer strings whether the device has a Qualcomm chipset.
 */
public final class QComChipsetValidator {

  private QComChipsetValidator() {
  }

  /**
   * @param glVendor GL_VENDOR, may be null
   * @param glRenderer GL_RENDERER, may be null
   * @return true only for a Qualcomm vendor or an Adreno renderer
   */
  public static boolean validate(String glVendor, String glRenderer) {
    return contains(glVendor, "qualcomm") || contains(glRenderer, "adreno");
  }

  private static boolean contains(String glString, String name) {
    return glString != null && glString.toLowerCase(Locale.US).contains(name);
  }
}
