/*
 * Reads the assets settings file with an XmlPullParser and passes the name and value attributes of
 * each property element to the property store's setDefaultValue, one call per element in document
 * order.
 */
package com.solmero.consia.client.property.impl;

import android.content.Context;
import android.util.Xml;

import com.solmero.consia.client.property.SystemUpdate;
import com.solmero.consia.data.dao.EventBlacklistDao;
import com.solmero.consia.data.dao.PropertyDao;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads {@code <property name="KEY" value="VALUE"/>} elements of the assets file
 * consia_settings.xml into the property store as default values. User values stay over them.
 */
public class ConsiaSystemUpdateImpl implements SystemUpdate {
  private static final String SETTINGS_FILE = "consia_settings.xml";

  @Override
  public void parseSettingsFileAndSave(Context context, PropertyDao propertyDao,
      EventBlacklistDao eventBlacklistDao) throws Exception {
    InputStream in = context.getAssets().open(SETTINGS_FILE);
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(in, "UTF-8");
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
          event = parser.next()) {
        // Only start tags named property count; other elements, text and end tags are skipped.
        // getAttributeValue returns null for an absent attribute, and that null goes to the store
        // unchanged.
        if (event == XmlPullParser.START_TAG && "property".equals(parser.getName())) {
          propertyDao.setDefaultValue(parser.getAttributeValue(null, "name"),
              parser.getAttributeValue(null, "value"));
        }
      }
    } finally {
      // Closing in finally frees the asset stream even when parsing or a store write throws; the
      // exception still reaches the caller.
      in.close();
    }
  }
}
