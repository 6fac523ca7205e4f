package com.solmero.consia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solmero.consia.ConsiaApplication;
import com.solmero.consia.data.dao.PropertyDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsiaDatabaseTest {

  @Test
  public void storesGiveDefaultsAndKeepValuesAcrossReopening() throws Exception {
    ConsiaApplication.create(RuntimeEnvironment.getApplication(), true);
    ConsiaDatabaseFactory factory = ConsiaDatabaseFactory.getInstance();
    ConsiaDatabase db = factory.getDb();
    assertEquals("not_set", db.getKeyValueDao().getValue("VALID_CHIPSET"));
    assertNull(db.getKeyValueDao().getStringValue("LAST_UNCAUGHT_EXCEPTION"));
    assertFalse(db.getPropertyDao().getBooleanValue("APP_ON"));
    db.getKeyValueDao().setValue("VALID_CHIPSET", "false");
    db.getPropertyDao().setDefaultValue("APP_ON", "false");
    db.getPropertyDao().setUserValue("APP_ON", "true");
    db.getPropertyDao().setDefaultValue("RF_NUM_TREES_APP", "20");
    db.release();

    ConsiaDatabase reopened = factory.getDb();
    assertTrue(reopened != db);
    assertEquals("false", reopened.getKeyValueDao().getValue("VALID_CHIPSET"));
    PropertyDao properties = reopened.getPropertyDao();
    assertTrue(properties.getBooleanValue("APP_ON"));
    properties.setDefaultValue("APP_ON", "false");
    assertTrue(properties.getBooleanProperty("APP_ON"));
    assertEquals(20, properties.getLongProperty("RF_NUM_TREES_APP"));
    reopened.release();
  }
}
