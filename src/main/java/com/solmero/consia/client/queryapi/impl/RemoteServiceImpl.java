package com.solmero.consia.client.queryapi.impl;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.client.events.call.capture.SmsCallFeature;
import com.solmero.consia.client.events.call.capture.impl.LogReaderFactory;
import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.client.queryapi.aidl.ConsiaService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.BatterySampleDao;
import com.solmero.consia.data.dao.PropertyDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;
import com.solmero.consia.ml.classifiers.ClassifierConstants.PredictionType;
import com.solmero.consia.ml.classifiers.RandomForest;
import com.solmero.consia.ml.data.DataRecord;
import com.solmero.consia.ml.data.DataRecords;
import com.solmero.consia.ml.data.ProbResults;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * The engine's query service, in process. Each query builds its random forest from the device's
 * history (apps brought to the foreground, the call log, the stored battery samples) and asks it
 * about the present moment. Only the models named in appMlModelsList answer.
 */
public class RemoteServiceImpl implements ConsiaService {
  private static final Logger logger = LoggerFactory.getLogger();

  public static final int API_VERSION = 5;

  /** How many days of history the models learn from. */
  public static final String PREDICT_HISTORY_DAYS = "PREDICT_HISTORY_DAYS";
  /** Fewer training records than this give no prediction. */
  public static final String PREDICT_MIN_TRAINING_RECORDS = "PREDICT_MIN_TRAINING_RECORDS";

  private static final long HOUR_MILLIS = 60 * 60 * 1000L;
  private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

  /**
   * Attribute positions follow RandomForestTree's MOST_LIKELY_APPS names; those the device can't
   * supply here (place, wifi, grids, network, bluetooth, headset, session) stay missing (null).
   */
  private static final int APP_ATTRIBUTES = 12;
  private static final int APP_BATTERY_CHARGING = 5;
  private static final int APP_LAST = 9;

  /**
   * Attribute positions follow RandomForestTree's CONTACTS names; only the time, mode, number and
   * type of the last two contacts are filled in.
   */
  private static final int CONTACT_ATTRIBUTES = 20;
  private static final int CONTACT_DAY_OF_WEEK = 4;
  private static final int CONTACT_WEEKDAY_WEEKEND = 5;
  private static final int CONTACT_LAST = 7;
  private static final int CONTACT_SND_LAST = 13;

  /** Battery drain: hour of day, weekday or weekend. */
  private static final int BATTERY_ATTRIBUTES = 2;

  private final Application application;
  private final List<String> models;

  @Inject
  public RemoteServiceImpl(Application application,
      @Named("appMlModelsList") String appMlModelsList) {
    this.application = application;
    this.models = Arrays.asList(appMlModelsList.split(","));
  }

  @Override
  public int getApiVersion() {
    return API_VERSION;
  }

  @Override
  public List<AppResult> getMostLikelyApps(int maxResults) {
    final List<AppResult> apps = Lists.newArrayList();
    if (!models.contains(PredictionType.MOST_LIKELY_APPS.name())) {
      return apps;
    }
    final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      final PropertyDao properties = db.getPropertyDao();
      final long now = System.currentTimeMillis();
      final long from = now - properties.getLongProperty(PREDICT_HISTORY_DAYS) * DAY_MILLIS;
      final List<BatterySampleDao.Sample> samples = db.getBatterySampleDao().getSamples(from);
      final Set<String> launchers = AndroidSystemUtils.getLauncherApp(application);
      final UsageEvents events = ((UsageStatsManager) application
          .getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(from, now);
      final UsageEvents.Event event = new UsageEvents.Event();
      // The apps brought to the foreground, oldest first, each once per switch.
      final List<String> used = Lists.newArrayList();
      final List<DataRecord> records = Lists.newArrayList();
      while (events.getNextEvent(event)) {
        final String packageName = event.getPackageName();
        if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
            && !launchers.contains(packageName)
            && (used.isEmpty() || !packageName.equals(used.get(used.size() - 1)))) {
          if (!used.isEmpty()) {
            records.add(appRecord(packageName, event.getTimeStamp(),
                charging(samples, event.getTimeStamp()), used));
          }
          used.add(packageName);
        }
      }
      logger.d("RemoteServiceImpl.getMostLikelyApps(): %d records", records.size());
      if (records.size() < properties.getLongProperty(PREDICT_MIN_TRAINING_RECORDS)) {
        return apps;
      }
      final DataRecord present = appRecord(null, now,
          AndroidSystemUtils.getBatteryStatus(application).isCharging ? "yes" : "no", used);
      for (ProbResults result : buildForest(PredictionType.MOST_LIKELY_APPS, properties,
          APP_ATTRIBUTES, records).classifyRanked(present)) {
        if (apps.size() == maxResults) {
          break;
        }
        apps.add(new AppResult(result.getMostLikelyClass(), true,
            result.getPredictionProbability()));
      }
    } catch (PersistenceException e) {
      logger.e("RemoteServiceImpl.getMostLikelyApps(): reading history failed", e);
    } finally {
      db.release();
    }
    return apps;
  }

  /**
   * @param used the apps used before time, the last one last
   */
  private static DataRecord appRecord(String packageName, long time, String charging,
      List<String> used) {
    final String[] values = new String[APP_ATTRIBUTES];
    setTime(values, time, 1);
    values[APP_BATTERY_CHARGING] = charging;
    values[APP_LAST] = used.get(used.size() - 1);
    values[APP_LAST + 1] = used.size() > 1 ? used.get(used.size() - 2) : null;
    return new DataRecord(packageName, values);
  }

  /**
   * @return "yes" or "no" as the last battery sample taken at or before time says; null with none
   */
  private static String charging(List<BatterySampleDao.Sample> samples, long time) {
    String charging = null;
    for (BatterySampleDao.Sample sample : samples) {
      if (sample.time > time) {
        break;
      }
      charging = sample.charging ? "yes" : "no";
    }
    return charging;
  }

  @Override
  public List<ContactResult> getMostLikelyContacts(int maxResults) {
    final List<ContactResult> contacts = Lists.newArrayList();
    if (!models.contains(PredictionType.CONTACTS.name())) {
      return contacts;
    }
    final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      final PropertyDao properties = db.getPropertyDao();
      final long now = System.currentTimeMillis();
      final List<SmsCallFeature> calls = LogReaderFactory.createCallLogReader(application)
          .query(now - properties.getLongProperty(PREDICT_HISTORY_DAYS) * DAY_MILLIS, now);
      final List<DataRecord> records = Lists.newArrayList();
      for (int i = 1; i < calls.size(); i++) {
        records.add(contactRecord(internationalDigits(calls.get(i).getContact()),
            calls.get(i).getStartMsecs(), calls.subList(0, i)));
      }
      logger.d("RemoteServiceImpl.getMostLikelyContacts(): %d records", records.size());
      if (records.size() < properties.getLongProperty(PREDICT_MIN_TRAINING_RECORDS)) {
        return contacts;
      }
      for (ProbResults result : buildForest(PredictionType.CONTACTS, properties,
          CONTACT_ATTRIBUTES, records).classifyRanked(contactRecord(null, now, calls))) {
        if (contacts.size() == maxResults) {
          break;
        }
        contacts.add(new ContactResult(result.getMostLikelyClass(), "CALL",
            result.getPredictionProbability()));
      }
    } catch (PersistenceException e) {
      logger.e("RemoteServiceImpl.getMostLikelyContacts(): reading the call log failed", e);
    } finally {
      db.release();
    }
    return contacts;
  }

  /**
   * @param previous the calls before time, the last one last
   */
  private static DataRecord contactRecord(String number, long time,
      List<SmsCallFeature> previous) {
    final String[] values = new String[CONTACT_ATTRIBUTES];
    final Calendar calendar = setTime(values, time, CONTACT_WEEKDAY_WEEKEND);
    values[CONTACT_DAY_OF_WEEK] = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
    setContact(values, CONTACT_LAST, previous.get(previous.size() - 1));
    if (previous.size() > 1) {
      setContact(values, CONTACT_SND_LAST, previous.get(previous.size() - 2));
    }
    return new DataRecord(number, values);
  }

  /** Mode, number and type of a contact, from position index on. */
  private static void setContact(String[] values, int index, SmsCallFeature contact) {
    values[index] = contact.getEventType();
    values[index + 1] = internationalDigits(contact.getContact());
    values[index + 2] = contact.getContactType();
  }

  /** Predicted numbers are international digits without '+'. */
  private static String internationalDigits(String number) {
    return number.startsWith("+") ? number.substring(1) : number;
  }

  @Override
  public long getBatteryTimeRemaining(int percent) {
    if (!models.contains(PredictionType.BATTERYDRAIN.name())) {
      return -1;
    }
    final AndroidSystemUtils.BatteryStatus status = AndroidSystemUtils.getBatteryStatus(application);
    if (status.isCharging) {
      return -1;
    }
    final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      final PropertyDao properties = db.getPropertyDao();
      final long now = System.currentTimeMillis();
      final List<BatterySampleDao.Sample> samples = db.getBatterySampleDao().getSamples(
          now - properties.getLongProperty(PREDICT_HISTORY_DAYS) * DAY_MILLIS);
      // Each pair of samples taken one after the other on battery gives a drain in percent per
      // hour; a rise means it was charged in between.
      final List<DataRecord> records = Lists.newArrayList();
      for (int i = 1; i < samples.size(); i++) {
        final BatterySampleDao.Sample before = samples.get(i - 1);
        final BatterySampleDao.Sample after = samples.get(i);
        if (!before.charging && !after.charging && after.level <= before.level) {
          final double drain = (before.level - after.level) * (double) HOUR_MILLIS
              / (after.time - before.time);
          records.add(batteryRecord(Double.toString(drain), before.time));
        }
      }
      logger.d("RemoteServiceImpl.getBatteryTimeRemaining(): %d records", records.size());
      if (records.size() < properties.getLongProperty(PREDICT_MIN_TRAINING_RECORDS)) {
        return -1;
      }
      final double drain = Double.parseDouble(buildForest(PredictionType.BATTERYDRAIN, properties,
          BATTERY_ATTRIBUTES, records).regress(batteryRecord(null, now)).getMostLikelyClass());
      return drain > 0 ? (long) ((status.getChargeLevel() - percent) * HOUR_MILLIS / drain) : -1;
    } catch (PersistenceException e) {
      logger.e("RemoteServiceImpl.getBatteryTimeRemaining(): reading samples failed", e);
      return -1;
    } finally {
      db.release();
    }
  }

  private static DataRecord batteryRecord(String drain, long time) {
    final String[] values = new String[BATTERY_ATTRIBUTES];
    setTime(values, time, 1);
    return new DataRecord(drain, values);
  }

  /**
   * Hour of day at position 0, "weekend" or "weekday" at position weekdayWeekend.
   *
   * @return the calendar at time
   */
  private static Calendar setTime(String[] values, long time, int weekdayWeekend) {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    final int day = calendar.get(Calendar.DAY_OF_WEEK);
    values[0] = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    values[weekdayWeekend] =
        day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "weekend" : "weekday";
    return calendar;
  }

  private RandomForest buildForest(PredictionType type, PropertyManager properties,
      int numAttributes, List<DataRecord> records) {
    final RandomForest forest = new RandomForest(properties, type,
        new File(application.getFilesDir(), type.name()).getPath());
    forest.buildClassifier(new DataRecords(numAttributes, records), null);
    return forest;
  }
}
