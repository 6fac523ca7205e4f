package com.solmero.snapdragon.glance.data.predict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.consia.app.common.services.WakeLockManager;

/**
 * Receives the repeating prediction alarm and starts {@link PredictService} with the alarm's
 * extras.
 */
public class PredictServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    WakeLockManager.startWakeLockService(context, PredictService.class, intent.getExtras());
  }
}
