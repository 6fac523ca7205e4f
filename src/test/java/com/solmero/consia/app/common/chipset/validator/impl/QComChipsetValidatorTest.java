/*
 * Checks that the chipset check passes a device when either the vendor is Qualcomm or the renderer
 * names Adreno, in any letter case, and fails other vendors, an emulator renderer and two nulls.
 */
package com.solmero.consia.app.common.chipset.validator.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QComChipsetValidatorTest {

  @Test
  public void onlyQualcommVendorOrAdrenoRendererPass() {
    assertTrue(QComChipsetValidator.validate("Qualcomm", "Adreno (TM) 330"));
    assertTrue(QComChipsetValidator.validate(null, "ADRENO 640"));
    assertTrue(QComChipsetValidator.validate("QUALCOMM", null));
    assertFalse(QComChipsetValidator.validate("ARM", "Mali-G78"));
    assertFalse(QComChipsetValidator.validate("Google Inc.", "Android Emulator OpenGL ES Translator"));
    assertFalse(QComChipsetValidator.validate(null, null));
  }
}
