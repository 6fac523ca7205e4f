/*
 * Walks the app database through three stages. A fresh store gives defaults, and bootstrapping
 * loads the settings so properties take their configured values. A key-value write and a user
 * value then survive releasing the database and bootstrapping again, after which the factory hands
 * out a new database object.
 */
package com.solmero.consia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.snapdragon.glance.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsiaDatabaseTest {

  @Test
  public void storesGiveDefaultsThenSettingsAndUserValuesAcrossReopening() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ConsiaApplication.create(app, true);
    ConsiaDatabaseFactory factory = ConsiaDatabaseFactory.getInstance();
    ConsiaDatabase db = factory.getDb();
    // Before bootstrapping, an unset chipset key reads "not_set", an unset string reads null and
    // APP_ON reads false.
    assertEquals("not_set", db.getKeyValueDao().getValue("VALID_CHIPSET"));
    assertNull(db.getKeyValueDao().getStringValue("LAST_UNCAUGHT_EXCEPTION"));
    assertFalse(db.getPropertyDao().getBooleanValue("APP_ON"));
    db.getKeyValueDao().setValue("VALID_CHIPSET", "false");

    Util.bootStrapConsia(app);
    assertTrue(db.getPropertyDao().getBooleanValue("APP_ON"));
    assertEquals(10, db.getPropertyDao().getLongProperty("RF_NUM_TREES_APP"));
    // The user value 25 is expected to win over the settings value 10 after reopening.
    db.getPropertyDao().setUserValue("RF_NUM_TREES_APP", "25");
    db.release();

    Util.bootStrapConsia(app);
    ConsiaDatabase reopened = factory.getDb();
    // The released database is not reused; getDb opens a new one.
    assertNotSame(db, reopened);
    assertEquals("false", reopened.getKeyValueDao().getValue("VALID_CHIPSET"));
    PropertyDao properties = reopened.getPropertyDao();
    assertEquals(25, properties.getLongProperty("RF_NUM_TREES_APP"));
    assertEquals("yes", properties.getStringProperty("ML_CLASS1_LABEL"));
    reopened.release();
  }
}
