package com.solmero.snapdragon.glance.data.predict;

import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.solmero.consia.app.common.AndroidSystemUtils;
import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.client.queryapi.AppResult;
import com.solmero.consia.client.queryapi.ContactResult;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.dao.BatterySampleDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.DataSharingPreferences;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.preferences.UserPreferences;
import com.solmero.snapdragon.glance.util.Scheduler;

import java.util.List;

/**
 * Stores a battery sample for the engine's battery drain model, then asks the prediction engine
 * for the apps and contacts most likely to be used now and stores them in
 * {@link SystemPreferences} for the launcher.
 */
public class PredictService extends WakeLockIntentService {

  private static final Logger logger = GlanceLoggerFactory.getLogger();

  /**
   * Boolean extra; false runs the predictions without rescheduling the alarm.
   */
  public static final String EXTRA_RESCHEDULE = "EXTRA_RESCHEDULE";

  public PredictService() {
    super("PredictService");
  }

  /**
   * Not used, we don't want to control service binding.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void doWakefulWork(Intent intent, long startTime) {
    logger.d("PredictService: running...");
    if (intent.getBooleanExtra(EXTRA_RESCHEDULE, true) && SystemPreferences.get().isEulaAccepted()
        && UserPreferences.get().showWhenPowerPressed()) {
      new Scheduler(this).schedulePredictService(false);
    }

    storeBatterySample();

    PredictApi predictApi = null;
    try {
      predictApi = PredictApi.connect(this);
      final List<AppResult> apps =
          predictApi.getPredictedApps(GlanceApplication.Constants.PREDICT_API_NUM_APPS);
      final List<ContactResult> contacts =
          predictApi.getPredictedContacts(GlanceApplication.Constants.PREDICT_API_NUM_CONTACTS);
      logger.d("PredictService: predicted apps %s, contacts %s", apps, contacts);

      final Gson gson = new Gson();
      store(SystemPreferences.PREDICTED_APPS, SystemPreferences.PREDICTED_APPS_PREVIOUS1,
          SystemPreferences.PREDICTED_APPS_PREVIOUS2,
          gson.toJson(apps, SystemPreferences.PREDICT_APP_LIST_TYPE));
      store(SystemPreferences.PREDICTED_CONTACTS, SystemPreferences.PREDICTED_CONTACTS_PREVIOUS1,
          SystemPreferences.PREDICTED_CONTACTS_PREVIOUS2,
          gson.toJson(contacts, SystemPreferences.PREDICT_CONTACT_LIST_TYPE));

      DataSharingPreferences.get()
          .incrementValueAsync(DataSharingPreferences.COUNTER_PREDICT_APP_CALL, 1)
          .incrementValueAsync(DataSharingPreferences.COUNT_PREDICT_APP_CALL_RESULT, apps.size())
          .incrementValueAsync(DataSharingPreferences.COUNTER_PREDICT_CONTACT_CALL, 1)
          .incrementValueAsync(DataSharingPreferences.COUNT_PREDICT_CONTACT_CALL_RESULT,
              contacts.size())
          .commitAsync();
    } catch (Exception e) {
      logger.e("PredictService: predictions failed", e);
    } finally {
      if (predictApi != null) {
        predictApi.disconnect();
      }
    }
    logger.d("PredictService: finished");
  }

  private void storeBatterySample() {
    final AndroidSystemUtils.BatteryStatus battery = AndroidSystemUtils.getBatteryStatus(this);
    // No battery broadcast yet: nothing to store.
    if (battery.scale <= 0) {
      return;
    }
    final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
    try {
      db.getBatterySampleDao().add(new BatterySampleDao.Sample(System.currentTimeMillis(),
          battery.getChargeLevel(), battery.isCharging));
    } catch (PersistenceException e) {
      logger.e("PredictService: storing the battery sample failed", e);
    } finally {
      db.release();
    }
  }

  /**
   * Moves the stored predictions one step back in the two-deep history, then stores json.
   */
  private static void store(String key, String previous1, String previous2, String json) {
    final SystemPreferences prefs = SystemPreferences.get();
    final String current = prefs.getString(key, null);
    if (current != null) {
      final String last = prefs.getString(previous1, null);
      if (last != null) {
        prefs.setValue(previous2, last);
      }
      prefs.setValue(previous1, current);
    }
    prefs.setValue(key, json);
  }
}
