/*
 * Stores hidden app state in a private SharedPreferences file named SYSTEM, reached through one
 * shared instance that init creates and get returns. Simple values are read with fixed defaults,
 * while weather, predictions, removed events and the user app and contact maps are saved as JSON
 * text and parsed back on read. Most JSON getters keep the last raw string and its parsed object
 * in fields, and parse again only when the stored string differs. Objects handed out by those
 * getters are therefore shared between callers until the next save changes the stored string.
 */
package com.solmero.snapdragon.glance.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.R;
import com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.CurrentForecast;
import com.solmero.snapdragon.glance.data.weather.wunderground.currentcondtions.model.CurrentForecastModel;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.persist.LauncherUserApp;
import com.solmero.snapdragon.glance.persist.LauncherUserContact;
import com.solmero.snapdragon.glance.persist.LauncherUserDirectContact;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sets and retrieves system preferences that are not visible for settings.
 */
public class SystemPreferences extends BasePreference {

	public static final String PREF_NAME = "SYSTEM";

	private static final Logger logger = GlanceLoggerFactory.getLogger();

	/**
	 * Shared instance; stays null until init runs, and each later init call replaces it.
	 */
	private static SystemPreferences me;

	private static final String CURRENT_WEATHER = "CURRENT_WEATHER";
	public static final String PREDICTED_APPS = "PREDICTED_APPS";
	public static final String PREDICTED_APPS_PREVIOUS1 = "PREDICTED_APPS_PREVIOUS1";
	public static final String PREDICTED_APPS_PREVIOUS2 = "PREDICTED_APPS_PREVIOUS2";
	public static final String PREDICTED_CONTACTS = "PREDICTED_CONTACTS";
	public static final String PREDICTED_CONTACTS_PREVIOUS1 = "PREDICTED_CONTACTS_PREVIOUS1";
	public static final String PREDICTED_CONTACTS_PREVIOUS2 = "PREDICTED_CONTACTS_PREVIOUS2";
	public static final String PREF_LAST_UNCAUGHT_EXCEPTION = "last_uncaught_exception";
	public static final String PREDICTIONS_UPDATE_FREQUENCY = "PREDICTIONS_UPDATE_FREQUENCY";
	public static final String WEATHER_UPDATE_FREQUENCY = "WEATHER_UPDATE_FREQUENCY";
	public static final String WEATHER_VALID_FOR = "WEATHER_VALID_FOR";
	public static final String WEATHER_RETRY_PERIOD = "WEATHER_RETRY_PERIOD";
	public static final String NEXT_EVENT_NOW_BUFFER = "NEXT_EVENT_NOW_BUFFER";
	public static final String SERVICE_RESCHEDULE_PERIOD = "SERVICE_RESCHEDULE_PERIOD";
	public static final String SERVICE_RESCHEDULE_TIME = "SERVICE_RESCHEDULE_TIME";
	/** Shows up to the end of the day (i.e. up to midnight) */
	public static final long SHOW_EVENTS_UP_TO_MIDNIGHT = -1L;
	/** Shows all events */
	public static final long SHOW_EVENTS_ALL = -2L;
	private static final String TEMP_DIRECTORY = "TEMP_DIRECTORY";
	private static final String REMOVED_EVENTS = "REMOVED_EVENTS";
	public static final String PREF_SHOW_NOTIFICATION_FOR_APPS = "NOTIFICATION_ACCESS_APPS";
	private static final String EULA_ACCEPTED = "EULA_ACCEPTED";
	public static final String BLR_FROM_SBG_LAST_UPDATE_TIME = "BLR_FROM_SBG_LAST_UPDATE_TIME";
	private static final String SHARE_URL = "SHARE_URL";
	public static final String SDA_CIID = "SDA_CIID";
	public static final String DATA_UPLOAD_INTERVAL_MOBILE = "SDA_DATA_UPLOAD_INTERVAL_MOBILE";
	public static final String DATA_UPLOAD_INTERVAL_WIFI = "SDA_DATA_UPLOAD_INTERVAL_WIFI";
	public static final String LAST_DATA_UPLOAD_TIME = "SDA_LAST_DATA_UPLOAD_TIME";

	public static final String LOG_LEVEL = "LOG_LEVEL";

	public static final String LOG_TO_FILE = "LOG_TO_FILE";
	public static final String BLR_FROM_SBG = "BLR_FROM_SBG";

	public static final String BLR_FROM_GLANCE = "BLR_FROM_GLANCE";
	public static final String BLR_FROM_GLANCE_LAST_UPDATE_TIME = "BLR_FROM_GLANCE_LAST_UPDATE_TIME";
	public static final String BLR_UPDATE_INTERVAL = "BLR_UPDATE_INTERVAL";

	// Local memory cache of current weather conditions
	private static CurrentForecastModel currentWeather;
	/**
	 * Raw JSON last parsed into currentWeather, compared with the stored string to decide whether
	 * parsing can be skipped.
	 */
	private static String currentWeatherString;

	// Local memory cached of predicted apps
	private static List<AppResult> predictedApps;
	private static String predictedAppsString;
	/**
	 * A TypeToken keeps the generic element type that erasure would drop, so Gson builds AppResult
	 * objects rather than plain maps.
	 */
	public static final Type PREDICT_APP_LIST_TYPE = new TypeToken<List<AppResult>>() {
	}.getType();

	// Local memory cached of predicted contacts
	private static List<ContactResult> predictedContacts;
	private static String predictedContactsString;
	private static String userContactsString;
	private static String userDirectContactsString;
	private static String userAppsString;

	public static final Type PREDICT_CONTACT_LIST_TYPE = new TypeToken<List<ContactResult>>() {
	}.getType();

	/**
	 * Maps an event id to a long value; entries recovered from the older set-of-ids format get -1
	 * as that value.
	 */
	private static final Type REMOVED_EVENTS_TYPE = new TypeToken<Map<Long, Long>>() {
	}.getType();

	private static final Type USER_CONTACTS_TYPE = new TypeToken<Map<Integer, LauncherUserContact>>() {
	}.getType();

	private static final Type USER_DIRECT_CONTACTS_TYPE = new TypeToken<Map<Integer, LauncherUserDirectContact>>() {
	}.getType();

	private static final Type USER_APPS_TYPE = new TypeToken<Map<Integer, LauncherUserApp>>() {
	}.getType();

	private static final String LAST_NON_EMPTY_NOTIFICATION = "LAST_NON_EMPTY_NOTIFICATION";

	private static final String USER_CHANGED_WEATHER_UNITS = "USER_CHANGED_WEATHER_UNITS";

	private static final String USER_CONTACTS = "USER_CONTACTS";

	private static final String USER_DIRECT_CONTACTS = "USER_DIRECT_CONTACTS";

	private static final String USER_APPS = "USER_APPS";

	private SystemPreferences(Context context) {
		super(context);
	}

	/**
	 * Fails fast with IllegalStateException instead of returning null when init has not been
	 * called.
	 */
	public static SystemPreferences get() {
		if (me == null) {
			throw new IllegalStateException("SystemPreferences: call init() first");
		}
		return me;
	}

	/**
	 * Creates the shared instance; must be called before {@link #get()}.
	 */
	public static void init(Context context) {
		// Replaces the instance but does not reset the static caches, so cached strings and parsed
		// objects survive a second init.
		me = new SystemPreferences(context);
	}

	@Override
	public SharedPreferences getSharedPreferences(Context context) {
		// The file name is fixed, so every instance reads and writes the same store.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public boolean isEulaAccepted() {
		return me.getBoolean(EULA_ACCEPTED, false);
	}

	public void setEulaAccepted(boolean accepted) {
		me.setValue(EULA_ACCEPTED, accepted);
	}

	public CurrentForecastModel getCurrentWeather() {
		final String jsonStr = me.getString(SystemPreferences.CURRENT_WEATHER, null);

		// Avoid re-parsing the json if the weather has not been updated.
		if (currentWeatherString != null && currentWeatherString.equals(jsonStr)) {
			logger.d("SystemPreferences.getCurrentWeather(): using in memory CURRENT_WEATHER json.");
		} else {
			logger.d("SystemPreferences.getCurrentWeather(): parsing new CURRENT_WEATHER json.");
			// A missing key gives null, which never matches the cache, so getForecast receives
			// null on every call until weather is saved.
			currentWeather = CurrentForecast.getForecast(jsonStr);
			currentWeatherString = jsonStr;
		}

		return currentWeather;
	}

	public void putCurrentWeatherConditions(String currentConditions) {
		me.setValue(CURRENT_WEATHER, currentConditions);
	}

	public List<AppResult> getPredictApps() {
		final String jsonStr = me.getString(SystemPreferences.PREDICTED_APPS, null);

		// Avoid re-parsing the json if it hasn't been updated.
		if (predictedAppsString != null && predictedAppsString.equals(jsonStr)) {
			logger.d("SystemPreferences.getPredictApps(): using in memory PREDICTED_APPS json.");
		} else {
			logger.d("SystemPreferences.getPredictApps(): parsing new PREDICTED_APPS json.");
			// Gson returns null for a null string, so this yields null when no prediction is
			// stored. The parsed list is kept and returned to every caller until the stored JSON
			// changes, so changes made to it by one caller show up for the others.
			predictedApps = new Gson().fromJson(jsonStr, PREDICT_APP_LIST_TYPE);
			predictedAppsString = jsonStr;
		}

		return predictedApps;
	}

	public String getGlanceDirectory() {
		// The default comes from a string resource, so it is resolved through the context on every
		// call when nothing is stored.
		return me.getString(TEMP_DIRECTORY, context.getString(R.string.pref_glance_directory_default_value));
	}

	public void putGlanceDirectory(String glanceDirectory) {
		me.setValue(TEMP_DIRECTORY, glanceDirectory);
	}

	public String getShareURL() {
		return me.getString(SHARE_URL, context.getString(R.string.pref_share_default_value));
	}

	public void putShareURL(String shareUrl) {
		me.setValue(SHARE_URL, shareUrl);
	}

	public Long getBlrFromSbg() {
		// Zero is returned when no value has been stored.
		return me.getLong(BLR_FROM_SBG, 0L);
	}

	public void putBlrFromSbg(Long blrFromSbg) {
		me.setValue(BLR_FROM_SBG, blrFromSbg);
	}

	public Long getBlrFromSbgLastUpdateTime() {
		return me.getLong(BLR_FROM_SBG_LAST_UPDATE_TIME, 0L);
	}

	public void putBlrFromSbgLastUpdateTime(Long blrFromSbgLastUpdateTime) {
		me.setValue(BLR_FROM_SBG_LAST_UPDATE_TIME, blrFromSbgLastUpdateTime);
	}

	public Long getBlrFromGlance() {
		return me.getLong(BLR_FROM_GLANCE, 0L);
	}

	public void putBlrFromGlance(Long blrFromGlance) {
		me.setValue(BLR_FROM_GLANCE, blrFromGlance);
	}

	public Long getBlrFromGlanceLastUpdateTime() {
		return me.getLong(BLR_FROM_GLANCE_LAST_UPDATE_TIME, 0L);
	}

	public void putBlrFromGlanceLastUpdateTime(Long blrFromGlanceLastUpdateTime) {
		me.setValue(BLR_FROM_GLANCE_LAST_UPDATE_TIME, blrFromGlanceLastUpdateTime);
	}

	public void setLastNonEmptyNotification(long time) {

		me.setValue(LAST_NON_EMPTY_NOTIFICATION, time);
	}

	public boolean isNotificationEmptinessCheckTimedOut() {
		boolean timedOut = false;
		// -1 marks that no non-empty notification has been recorded, and in that case the check
		// never reports a timeout.
		long lastNonEmptyNotification = me.getLong(LAST_NON_EMPTY_NOTIFICATION, -1L);
		if (lastNonEmptyNotification != -1) {
			int timeout =
					context.getResources().getInteger(R.integer.last_non_empty_notification_timeout);
			// The timeout is compared with a millisecond difference, and the test is strict: with
			// last = 1000, now = 31000 and timeout = 30000, 30000 > 30000 is false; one
			// millisecond later it becomes true.
			timedOut = System.currentTimeMillis() - lastNonEmptyNotification > timeout;
		}
		return timedOut;
	}

	public List<ContactResult> getPredictContacts() {
		final String jsonStr = me.getString(SystemPreferences.PREDICTED_CONTACTS, null);

		// Avoid re-parsing the json if it hasn't been updated.
		if (predictedContactsString != null && predictedContactsString.equals(jsonStr)) {
			logger.d("SystemPreferences.getPredictContacts(): using in memory PREDICTED_CONTACTS json.");
		} else {
			logger.d("SystemPreferences.getPredictContacts(): parsing new PREDICTED_CONTACTS json.");
			// Same caching as the app predictions: a null result when nothing is stored, and a
			// shared list until the stored string changes.
			predictedContacts = new Gson().fromJson(jsonStr, PREDICT_CONTACT_LIST_TYPE);
			predictedContactsString = jsonStr;
		}

		return predictedContacts;
	}

	public void putRemovedEvents(Map<Long, Long> removedEvents) {

		// The whole map is written as one JSON string, so a caller updates it by reading,
		// modifying and putting back the full map.
		me.setValue(REMOVED_EVENTS, new Gson().toJson(removedEvents));
	}

	public Map<Long, Long> getRemovedEvents() {
		Map<Long, Long> removedEvents;
		String removedEventsJson = me.getString(REMOVED_EVENTS, null);
		if (removedEventsJson != null) {
			try {
				removedEvents = new Gson().fromJson(removedEventsJson, REMOVED_EVENTS_TYPE);
			} catch (Exception parseEx) {
				Log.w("Glance",
						"Unable to parse removed_events; might be just upgraded");
				// A map parse failure is taken to mean the older format, a JSON array of ids. For
				// example, "[5,9]" becomes {5: -1, 9: -1}. An exception thrown by this fallback
				// reaches the caller.
				removedEvents = parseRemovedEventsOld(removedEventsJson);
			}
		} else {
			// The empty map is returned but not written, so the key stays absent until
			// putRemovedEvents is called.
			removedEvents = Maps.newHashMap();
		}
		return removedEvents;
	}

	private Map<Long, Long> parseRemovedEventsOld(String removedEventsJson) {
		Set<Long> ids = new Gson().fromJson(removedEventsJson, new TypeToken<Set<Long>>() {
		}.getType());
		Map<Long, Long> removedEvents = Maps.newHashMap();
		for (Long id : ids) {
			removedEvents.put(id, -1L);
		}
		return removedEvents;
	}

	public Map<Integer, LauncherUserDirectContact> getUserDirectContacts() {
		final String jsonStr = me.getString(SystemPreferences.USER_DIRECT_CONTACTS, null);
		// With no stored value the string stays null, so this test fails on every call and each
		// call returns a fresh empty map.
		if (userDirectContacts != null && userDirectContactsString != null && userDirectContactsString.equals(jsonStr)) {
			logger.d("SystemPreferences.getUserDirectContacts(): using in memory USER_DIRECT_CONTACTS json.");
		} else {
			logger.d("SystemPreferences.getUserDirectContacts(): parsing new USER_DIRECT_CONTACTS json.");
			userDirectContacts = new Gson().fromJson(jsonStr, USER_DIRECT_CONTACTS_TYPE);
			userDirectContactsString = jsonStr;
		}
		// Gson gives null when the key is absent. It is replaced with an empty map so callers can
		// add entries, which are kept only after saveUserDirectContacts.
		if (userDirectContacts == null) {
			userDirectContacts = Maps.newHashMap();
		}
		return userDirectContacts;
	}

	public void saveUserDirectContacts(Map<Integer, LauncherUserDirectContact> directContacts) {
		// Saving does not touch the cache. The next get sees a different string and parses it
		// again, so maps returned before the save are no longer the cached ones.
		me.setValue(USER_DIRECT_CONTACTS, new Gson().toJson(directContacts));
	}

	public Map<Integer, LauncherUserContact> getUserContacts() {
		final String jsonStr = me.getString(SystemPreferences.USER_CONTACTS, null);
		// The cache is used only when a parsed map exists and its source string equals the stored
		// one.
		if (userContacts != null && userContactsString != null && userContactsString.equals(jsonStr)) {
			logger.d("SystemPreferences.getUserContacts(): using in memory USER_CONTACTS json.");
		} else {
			logger.d("SystemPreferences.getUserContacts(): parsing new USER_CONTACTS json.");
			userContacts = new Gson().fromJson(jsonStr, USER_CONTACTS_TYPE);
			userContactsString = jsonStr;
		}
		if (userContacts == null) {
			userContacts = Maps.newHashMap();
		}
		return userContacts;
	}

	public void saveUserContacts(Map<Integer, LauncherUserContact> userContacts) {
		me.setValue(USER_CONTACTS, new Gson().toJson(userContacts));
	}

	public Map<Integer, LauncherUserApp> getUserApps() {
		final String jsonStr = me.getString(SystemPreferences.USER_APPS, null);
		if (userApps != null && userAppsString != null && userAppsString.equals(jsonStr)) {
			logger.d("SystemPreferences.getUserApps(): using in memory USER_APPS json.");
		} else {
			logger.d("SystemPreferences.getUserApps(): parsing new USER_APPS json.");
			// Entries are keyed by Integer as declared in USER_APPS_TYPE. Gson converts the JSON
			// object keys back to integers on parse.
			userApps = new Gson().fromJson(jsonStr, USER_APPS_TYPE);
			userAppsString = jsonStr;
		}

		if (userApps == null) {
			userApps = Maps.newHashMap();
		}
		return userApps;
	}

	public void saveUserApps(Map<Integer, LauncherUserApp> userApps) {
		me.setValue(USER_APPS, new Gson().toJson(userApps));
	}

	/**
	 * This map belongs to the instance while userAppsString is static. An instance created by a
	 * later init starts with a null map, so its first getUserApps call parses the JSON again.
	 */
	private Map<Integer, LauncherUserApp> userApps;

	private Map<Integer, LauncherUserDirectContact> userDirectContacts;

	public boolean userChangedWeatherUnits() {
		// Defaults to false, so unit changes count as user-made only after
		// setUserChangedWeatherUnits(true).
		return me.getBoolean(USER_CHANGED_WEATHER_UNITS, false);
	}

	public void setUserChangedWeatherUnits(boolean value) {
		me.setValue(USER_CHANGED_WEATHER_UNITS, value);
	}

	private Map<Integer, LauncherUserContact> userContacts;
}
