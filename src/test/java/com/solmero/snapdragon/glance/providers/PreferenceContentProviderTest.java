/*
 * Drives the preference provider through a ContentResolver in three ordered steps within one test,
 * so each read sees the first step's writes. An update on the SYSTEM path writes each
 * ContentValues entry into SystemPreferences and returns how many entries it wrote. A query on
 * SYSTEM/<key> returns that key's value in a "value" column. A query on GET_PREF_FILE/SYSTEM
 * returns the whole preference file as XML in the same column.
 */
package com.solmero.snapdragon.glance.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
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
public class PreferenceContentProviderTest {

  @Test
  public void updatesAndReadsSystemPreferenceFile() {
    Application app = RuntimeEnvironment.getApplication();
    // The provider is registered under the authority of its own CONTENT_URI, so every URI built
    // from CONTENT_URI below resolves to it.
    Robolectric.setupContentProvider(PreferenceContentProvider.class,
        PreferenceContentProvider.CONTENT_URI.getAuthority());
    ContentResolver resolver = app.getContentResolver();
    ContentValues values = new ContentValues();
    values.put("LOG_LEVEL", "Verbose");
    // An int rather than a string, so the read at the later assert shows that the stored type is
    // kept.
    values.put("SDA_DATA_UPLOAD_INTERVAL_WIFI", 3);

    // Two entries in the values give an update count of 2.
    assertEquals(2, resolver.update(
        Uri.withAppendedPath(PreferenceContentProvider.CONTENT_URI, "SYSTEM"), values, null, null));
    // Read straight from SystemPreferences rather than through the provider, which proves the
    // update reached the preference store.
    assertEquals(3, SystemPreferences.get().getInt("SDA_DATA_UPLOAD_INTERVAL_WIFI", 0));

    Cursor single = resolver.query(
        Uri.withAppendedPath(PreferenceContentProvider.CONTENT_URI, "SYSTEM/LOG_LEVEL"),
        null, null, null, null);
    assertTrue(single.moveToFirst());
    assertEquals("Verbose", single.getString(single.getColumnIndex("value")));
    single.close();

    Cursor file = resolver.query(
        Uri.withAppendedPath(PreferenceContentProvider.CONTENT_URI, "GET_PREF_FILE/SYSTEM"),
        null, null, null, null);
    assertTrue(file.moveToFirst());
    // String entries appear in the file's XML as <string name="...">value</string> elements, so a
    // substring match is enough to find the written entry.
    assertTrue(file.getString(file.getColumnIndex("value"))
        .contains("<string name=\"LOG_LEVEL\">Verbose</string>"));
    file.close();
  }
}
