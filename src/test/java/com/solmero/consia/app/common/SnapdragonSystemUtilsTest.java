/*
 * Covers three helpers of SnapdragonSystemUtils: rounding a value down to a multiple of a step,
 * generating installation ids that pass validation and differ between calls, and falling back to
 * the app's device id.
 */
package com.solmero.consia.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solmero.snapdragon.glance.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnapdragonSystemUtilsTest {

  @Test
  public void roundsDownToStep() {
    // 45 with step 10 drops to 40, while an exact multiple such as 50 stays unchanged.
    assertEquals(40, SnapdragonSystemUtils.roundDownToNearest(45, 10));
    assertEquals(50, SnapdragonSystemUtils.roundDownToNearest(50, 10));
  }

  @Test
  public void generatedCiidIsValidAndNew() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String ciid = SnapdragonSystemUtils.generateCiid(app);
    assertTrue(SnapdragonSystemUtils.isValidCiid(ciid));
    assertNotEquals(ciid, SnapdragonSystemUtils.generateCiid(app));
    assertFalse(SnapdragonSystemUtils.isValidCiid(null));
    assertFalse(SnapdragonSystemUtils.isValidCiid(""));
  }

  @Test
  public void deviceIdOfUninjectedInfoHasTheAppsForm() {
    // With null info the result must equal the device id that Util produces.
    assertEquals(Util.getDeviceId(), SnapdragonSystemUtils.getDeviceId(null));
  }
}
