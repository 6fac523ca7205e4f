package com.solmero.snapdragon.glance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.snapdragon.glance.data.upload.DataUploadService;
import com.solmero.snapdragon.glance.services.ScheduleAlarmsService;

/**
 * Charger/power broadcast receiver. Starts {@link ScheduleAlarmsService}, flagged
 * as triggered by power connection, and then {@link DataUploadService}.
 */
public class ChargingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag rides in the extras passed below; it makes ScheduleAlarmsService reschedule at
        // most once per configured period instead of on every plug-in.
        intent.putExtra(Intent.ACTION_POWER_CONNECTED, true);
        WakeLockManager.startWakeLockService(context, ScheduleAlarmsService.class, intent.getExtras());

        // After the services have been rescheduled, queue up the outstanding data to be uploaded
        WakeLockManager.startWakeLockService(context, DataUploadService.class);
    }
}
