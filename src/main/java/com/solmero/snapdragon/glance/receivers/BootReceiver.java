package com.solmero.snapdragon.glance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.snapdragon.glance.services.ScheduleAlarmsService;

/**
 * Boot receiver. Starts {@link ScheduleAlarmsService} so that the alarms
 * used by {@link com.solmero.snapdragon.glance.util.Scheduler} are rescheduled.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No extras are passed, so ScheduleAlarmsService skips its power-connected throttle and
        // always reschedules after boot.
        WakeLockManager.startWakeLockService(context, ScheduleAlarmsService.class);
    }
}
