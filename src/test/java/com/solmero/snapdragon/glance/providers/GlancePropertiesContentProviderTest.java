/*
 * Checks that the properties content provider answers queries with values held in
 * SystemPreferences. A key given as the last path segment yields one row with "key" and "value"
 * columns. Keys passed as selection arguments to the bare authority yield one row per key, in the
 * order given. A key that was never stored still gets a row, with a null value. SystemPreferences
 * is initialised and written before the provider is set up and queried.
 */
package com.solmero.snapdragon.glance.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.solmero.snapdragon.glance.preferences.SystemPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlancePropertiesContentProviderTest {
  /**
   * Must match the authority given to setupContentProvider, or the resolver's queries find no
   * provider.
   */
  private static final String AUTHORITY = "com.solmero.snapdragon.glance.properties";

  @Test
  public void answersQueryForStoredKey() {
    Application app = RuntimeEnvironment.getApplication();
    // SystemPreferences.get() at the next line works on the instance that this call sets up.
    SystemPreferences.init(app);
    SystemPreferences.get().setValue("SDA_CIID", "c1");
    Robolectric.setupContentProvider(GlancePropertiesContentProvider.class, AUTHORITY);

    Cursor cursor = app.getContentResolver().query(
        Uri.parse("content://" + AUTHORITY + "/SDA_CIID"), null, null, null, null);
    assertTrue(cursor.moveToFirst());
    assertEquals("SDA_CIID", cursor.getString(cursor.getColumnIndex("key")));
    assertEquals("c1", cursor.getString(cursor.getColumnIndex("value")));
    cursor.close();

    // With no key in the path, the keys come from the selection arguments instead.
    cursor = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY), null, null,
        new String[] {"SDA_CIID", "ABSENT"}, null);
    // One row for each of the two requested keys, including the one that was never stored.
    assertEquals(2, cursor.getCount());
    // Rows follow the order of the arguments, so the last row is "ABSENT".
    cursor.moveToLast();
    assertNull(cursor.getString(cursor.getColumnIndex("value")));
    cursor.close();
  }
}
