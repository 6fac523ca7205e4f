package com.solmero.consia.app.common.remoteproperties;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * A read-only provider of property values by key. A query of {@code content://<authority>/KEY}
 * (or with keys as selection arguments) gives a row {@code key, value} for each key.
 */
public abstract class PropertiesContentProvider extends ContentProvider {
  private static final String[] COLUMNS = {"key", "value"};

  /**
   * @return the value of the property, or null when it has none
   */
  protected abstract String getValue(String key);

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    String[] keys = selectionArgs != null && selectionArgs.length > 0
        ? selectionArgs : new String[] {uri.getLastPathSegment()};
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    for (String key : keys) {
      cursor.addRow(new Object[] {key, getValue(key)});
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Properties are read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Properties are read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Properties are read-only");
  }
}
