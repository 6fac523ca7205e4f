/*
 * Reschedules the app's alarms and limits how often this happens for power-connection triggers.
 * doWakefulWork looks for the ACTION_POWER_CONNECTED boolean extra. When it is set, the service
 * reschedules only if no time is stored yet or the stored time is older than the configured
 * period, and then records startTime. Any other intent reschedules every time. rescheduleAlarms
 * does work only once the EULA is accepted: it schedules the services, bootstraps Consia when its
 * APP_ON property reads false, and broadcasts an internal-reboot action.
 */
package com.solmero.snapdragon.glance.services;

import android.content.Intent;
import android.os.IBinder;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.util.Scheduler;
import com.solmero.snapdragon.glance.util.Util;

import java.sql.Date;

public class ScheduleAlarmsService extends WakeLockIntentService {
    private static final Logger logger = GlanceLoggerFactory.getLogger();

    public ScheduleAlarmsService() {
        super("ScheduleAlarmsService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void doWakefulWork(Intent intent, long startTime) {
        logger.d("ScheduleAlarmsService: running...");

        // This check is necessary to stop this from running every time power is connected.
        if (intent.getBooleanExtra(Intent.ACTION_POWER_CONNECTED, false)) {
            final long lastRescheduleTime = SystemPreferences.get().getLong(
                    SystemPreferences.SERVICE_RESCHEDULE_TIME,
                    0
            );
            // Example: a stored time of 1,000,000 and a startTime of 4,600,000 give 3,600,000 ms.
            // With a period of 3,600,000 this is not greater, so the run is skipped until the gap
            // exceeds the period.
            final long msSinceLastReschedule = startTime - lastRescheduleTime;
            final long timeBetweenReschedules = SystemPreferences.get().getLong(
                    SystemPreferences.SERVICE_RESCHEDULE_PERIOD,
                    GlanceApplication.Constants.SERVICE_RESCHEDULE_PERIOD_DEFAULT
            );
            // A stored time of 0 means no power-triggered reschedule has been recorded yet, so the
            // first one always runs whatever the period.
            if ((lastRescheduleTime == 0) || (msSinceLastReschedule > timeBetweenReschedules)) {
                rescheduleAlarms();

                // The time is recorded even when rescheduleAlarms skipped its work because the
                // EULA was not accepted. Only this power-connected path writes it.
                SystemPreferences.get().setValue(
                        SystemPreferences.SERVICE_RESCHEDULE_TIME,
                        startTime
                );
            } else {
                logger.d(
                        "ScheduleAlarmsService: not time to attempt reschedule. Last rescheduled: "
                                + new Date(lastRescheduleTime)
                );
            }
        } else {
            // Boot and other non-power triggers bypass the throttle and do not update the stored
            // time.
            rescheduleAlarms();
        }

        logger.d("ScheduleAlarmsService: finished");
    }

    private void rescheduleAlarms() {
        // Only reschedule alarms if the eula is accepted.
        // That is, only allow the services to run after the user has accepted the eula.
        if (SystemPreferences.get().isEulaAccepted()) {
            new Scheduler(this).scheduleServicesIfLaunchOnPower();
            // bootstrap the Consia services if they are not on
            checkAppOnConsia();
            // Notify of the internal reboot
            sendBroadcast(new Intent("com.solmero.consia.intent.action.INTERNAL_REBOOT"));
        } else {
            logger.d("ScheduleAlarmsService: not rescheduling as eula is not accepted.");
        }
    }

    private void checkAppOnConsia() {
        final ConsiaDatabase db = ConsiaDatabaseFactory.getInstance().getDb();
        // Any exception from the property lookup or from bootstrapping is logged and swallowed, so
        // rescheduleAlarms still sends its broadcast afterwards.
        try {
            final boolean isAppOn = db.getPropertyDao().getBooleanValue(
                    "APP_ON"
            );
            if (!isAppOn) {
                Util.bootStrapConsia(this);
            }
        } catch (Exception e) {
            logger.e(
                    "ScheduleAlarmsService.checkAppOnConsia: error scheduling consia services",
                    e
            );
        } finally {
            // The database is released in finally, so each getDb here is matched by a release
            // whether the lookup succeeds or throws.
            ConsiaDatabaseFactory.getInstance().release();
        }
    }
}
