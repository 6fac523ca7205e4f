/*
 * Exposes the app's preference groups to other processes through content URIs, dispatching on a
 * UriMatcher that the first onCreate builds. A query re-initializes the matching preference
 * singleton with the provider's context and returns its entries as a cursor of key, value and
 * upper-cased class name. Other query paths return one system key, a string-array resource joined
 * with commas, or the raw text of a file under shared_prefs. Updates write each ContentValues
 * entry into the data-sharing, system or user group; insert and delete throw
 * UnsupportedOperationException.
 */
package com.solmero.snapdragon.glance.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.NotificationPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Provides access to Glance preferences.
 *
 */
public class PreferenceContentProvider extends ContentProvider {
  /**
   * Each constant's number is the UriMatcher code for one path, so the numbers must stay distinct.
   */
  private enum PreferenceType {
    DataSharing(0),
    System(1),
    User(2),
    SystemSingleQuery(3),
    GetArrayResourceValue(4),
    GetPreferenceFile(5),
    Notifications(6);

    private final int value;

    PreferenceType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  private static final String GET_ARRAY_RESOURCE_VALUE = "GET_ARRAY_RESOURCE_VALUE";

  private static final String GET_PREF_FILE = "GET_PREF_FILE";

  private static final String PROVIDER_AUTHORITY = "com.solmero.snapdragon.glance.preferences";

  public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_AUTHORITY);

  /**
   * Static and shared by every provider instance; query and update depend on onCreate having built
   * it.
   */
  private static UriMatcher matcher = null;

  private static final Logger logger = GlanceLoggerFactory.getLogger();

  private void initialize() {
    matcher = new UriMatcher(UriMatcher.NO_MATCH);

    matcher.addURI(PROVIDER_AUTHORITY, DataSharingPreferences.PREF_NAME,
            PreferenceType.DataSharing.getValue());

    matcher.addURI(PROVIDER_AUTHORITY, SystemPreferences.PREF_NAME, PreferenceType.System.getValue());

    matcher.addURI(PROVIDER_AUTHORITY, UserPreferences.PREF_NAME, PreferenceType.User.getValue());

    matcher.addURI(PROVIDER_AUTHORITY, SystemPreferences.PREF_NAME + "/*",
            PreferenceType.SystemSingleQuery.getValue());

    matcher.addURI(PROVIDER_AUTHORITY, GET_ARRAY_RESOURCE_VALUE + "/*",
            PreferenceType.GetArrayResourceValue.getValue());

    matcher.addURI(PROVIDER_AUTHORITY, GET_PREF_FILE + "/*",
            PreferenceType.GetPreferenceFile.getValue());
    matcher.addURI(PROVIDER_AUTHORITY, NotificationPreferences.PREF_NAME,
            PreferenceType.Notifications.getValue());
  }

  @Override
  public boolean onCreate() {
    // Builds the matcher only once, even if several provider instances are created.
    if (matcher == null) {
      initialize();
    }

    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the same MIME type for every URI, whatever its path.
   */
  @Override
  public String getType(Uri uri) {
    return "vnd.android.cursor.item/vnd.com.xiam.snapdragon.glance.preferences.dir";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
          String sortOrder) {
    // An unmatched URI reaches none of the branches, so the query returns null.
    int matched = matcher.match(uri);

    MatrixCursor c = null;

    if (matched == PreferenceType.DataSharing.getValue()) {
      DataSharingPreferences.init(getContext());
      c = getCursor(DataSharingPreferences.get().getAll());
    } else if (matched == PreferenceType.System.getValue()) {
      SystemPreferences.init(getContext());
      c = getCursor(SystemPreferences.get().getAll());
    } else if (matched == PreferenceType.User.getValue()) {
      UserPreferences.init(getContext());
      c = getCursor(UserPreferences.get().getAll());
    } else if (matched == PreferenceType.Notifications.getValue()) {
      NotificationPreferences.init(getContext());
      c = getCursor(NotificationPreferences.get().getAll());
    } else if (matched == PreferenceType.SystemSingleQuery.getValue()) {
      // The key is the single segment after the system group name; the cursor has one row if that
      // key is stored, otherwise none.
      SystemPreferences.init(getContext());
      String sysKey = uri.getLastPathSegment();
      c = getCursor(SystemPreferences.get().getAll(), sysKey);
    } else if (matched == PreferenceType.GetArrayResourceValue.getValue()) {
      String requestedResource = uri.getLastPathSegment();
      Context context = getContext();

      if (requestedResource != null) {
        // getIdentifier returns 0 when no array resource has that name, and then the cursor stays
        // null.
        int resId = context.getResources().getIdentifier(requestedResource, "array",
                context.getPackageName());
        if (resId > 0) {
          final String[] array = context.getResources().getStringArray(resId);
          // Every item is followed by a comma, so ["a","b"] becomes "a,b," under the resource name
          // as key.
          StringBuilder s = new StringBuilder();
          for (String resource : array) {
            s.append(resource).append(",");
          }
          Map<String, String> resMap = new HashMap<String, String>();
          resMap.put(requestedResource, s.toString());

          c = getCursor(resMap, requestedResource);
        }
      }

    } else if (matched == PreferenceType.GetPreferenceFile.getValue()) {
      final String prefFileName = uri.getLastPathSegment();
      // a decoded path segment may contain separators; keep reads inside shared_prefs
      if (prefFileName.contains("/")) {
        return null;
      }
      final Context context = getContext();
      // "USER" maps to <package>_preferences.xml, the file behind the default shared preferences
      // that UserPreferences uses; any other name, such as "foo", maps to foo.xml.
      String file = prefFileName + ".xml";
      if (prefFileName.equals(UserPreferences.PREF_NAME)) {
        file = context.getPackageName() + "_preferences.xml";
      }

      // shared_prefs is reached as a sibling of the app's files directory.
      final File prefFile = new File(context.getFilesDir(), "../shared_prefs/" + file);

      if (prefFile.exists()) {
        try {
          StringBuilder prefFileContent = new StringBuilder();

          BufferedReader bReader = new BufferedReader(new FileReader(prefFile));
          String line;
          // Lines are joined with the platform separator, which also follows the last line.
          String ls = System.getProperty("line.separator");
          while ((line = bReader.readLine()) != null) {
            prefFileContent.append(line);
            prefFileContent.append(ls);
          }
          bReader.close();

          Map<String, String> fileMap = new HashMap<String, String>();
          fileMap.put(prefFileName, prefFileContent.toString());

          c = getCursor(fileMap, prefFileName);
        } catch (Exception e) {
          logger.e("PreferenceContentProvider:", e);
        }
      } else {
        logger.e("PreferenceContentProvider: file does not exist " + prefFile.getAbsolutePath());
      }
    }

    return c;
  }

  /**
   * Writes go only to the data-sharing, system and user groups, each re-initialized first; other
   * URIs store nothing.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int matched = matcher.match(uri);

    if (matched == PreferenceType.DataSharing.getValue()) {
      DataSharingPreferences.init(getContext());

      Set<Entry<String, Object>> items = values.valueSet();

      for (Entry<String, Object> entry : items) {
        Object value = entry.getValue();
        String key = entry.getKey();
        DataSharingPreferences.get().setValue(key, value);
      }
    } else if (matched == PreferenceType.System.getValue()) {
      SystemPreferences.init(getContext());

      Set<Entry<String, Object>> items = values.valueSet();

      for (Entry<String, Object> entry : items) {
        Object value = entry.getValue();
        String key = entry.getKey();
        SystemPreferences.get().setValue(key, value);
      }
    } else if (matched == PreferenceType.User.getValue()) {
      UserPreferences.init(getContext());

      Set<Entry<String, Object>> items = values.valueSet();

      for (Entry<String, Object> entry : items) {
        Object value = entry.getValue();
        String key = entry.getKey();
        UserPreferences.get().setValue(key, value);
      }
    }
    // Returns the number of supplied values even when the URI matched no writable group.
    return values.size();
  }

  /**
   * Adds only the entry whose key equals the requested key, giving a cursor with at most one row.
   */
  private MatrixCursor getCursor(Map<String, ?> all, String key) {
    String[] cols = new String[] { "key", "value", "type" };
    MatrixCursor mc = new MatrixCursor(cols);

    for (Entry<String, ?> entry : all.entrySet()) {
      if (entry.getKey().equals(key)) {
        Object value = entry.getValue();
        Object[] row = new Object[] { entry.getKey(), value, getObjectType(value) };
        mc.addRow(row);
      }
    }

    return mc;
  }

  /**
   * Adds one row per stored entry, in the map's iteration order.
   */
  private MatrixCursor getCursor(Map<String, ?> all) {
    String[] cols = new String[] { "key", "value", "type" };
    MatrixCursor mc = new MatrixCursor(cols);

    for (Entry<String, ?> entry : all.entrySet()) {
      Object value = entry.getValue();
      Object[] row = new Object[] { entry.getKey(), value, getObjectType(value) };
      mc.addRow(row);
    }

    return mc;
  }

  /**
   * Tells clients how to read the value column: a Boolean gives "JAVA.LANG.BOOLEAN" and an Integer
   * gives "JAVA.LANG.INTEGER".
   */
  private String getObjectType(Object value) {
    return value.getClass().getName().toUpperCase(Locale.getDefault());
  }
}
