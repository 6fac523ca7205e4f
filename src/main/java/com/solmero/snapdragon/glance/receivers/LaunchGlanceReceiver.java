/*
 * Receives a broadcast and starts LaunchGlanceService under a wake lock through WakeLockManager.
 */
package com.solmero.snapdragon.glance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.snapdragon.glance.services.LaunchGlanceService;

/**
 * Starts {@link LaunchGlanceService} when notified.
 */
public class LaunchGlanceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent and its extras are not passed on; the service is always started
        // plain.
        WakeLockManager.startWakeLockService(context, LaunchGlanceService.class);
    }
}
