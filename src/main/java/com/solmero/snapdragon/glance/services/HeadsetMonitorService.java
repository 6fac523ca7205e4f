/*
 * Started service that listens, for as long as it exists, for wired headset plug broadcasts and
 * two Bluetooth headset state actions. On each such broadcast it starts PredictService under a
 * wake lock. The receiver is registered in onCreate and unregistered in onDestroy, so its life
 * matches the service's. onStartCommand only asks to be restarted, and binding is not supported.
 */
package com.solmero.snapdragon.glance.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.solmero.consia.app.common.services.WakeLockManager;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.data.predict.PredictService;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

/** Monitor headset plug and bluetooth headset connect and disconnect to refresh predictions.
 * 
 */
public class HeadsetMonitorService extends Service {

    private HeadsetStateReceiver headsetStateReceiver;
    private static final Logger logger = GlanceLoggerFactory.getLogger();

    public static Intent getIntent(Context context) {
        return new Intent(context, HeadsetMonitorService.class);
    }

    @Override
    public void onCreate() {
        headsetStateReceiver = new HeadsetStateReceiver();
        IntentFilter intentFilter = new IntentFilter();

        //notified when headphone is plugged 
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        //notified when setting changes on the bluetooth 
        intentFilter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
        // Both Bluetooth action strings are registered, and a broadcast for either one triggers
        // the same refresh as a wired plug event.
        intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");

        registerReceiver(headsetStateReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers a new receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(headsetStateReceiver);
    }

    private final class HeadsetStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.d("HeadsetMonitorService: Got headset event. Refreshing predictions...");
            // The intent's contents are not inspected, so a plug and an unplug both cause a
            // refresh.
            WakeLockManager.startWakeLockService(context, PredictService.class);
        }
    }
}
