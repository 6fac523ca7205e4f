/*
 * Stores a battery-life value broadcast by another app and tells the status screen about it. The
 * value and its last-update time are read from the intent extras, saved in SystemPreferences, and
 * then announced with a BLR_UPDATED_FROM_SBG broadcast.
 */
package com.solmero.snapdragon.glance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;
import com.solmero.snapdragon.glance.preferences.SystemPreferences;
import com.solmero.snapdragon.glance.ui.fragments.status.StatusFragment;

public class BatteryGuruReceiver extends BroadcastReceiver {
    private static final String BLR_TIME_FROM_SBG = "BLR_TIME";
    private static final String BLR_LAST_UPDATE_TIME_FROM_SBG = "BLR_LAST_UPDATE_TIME";

    @Override
    public void onReceive(Context context, Intent intent) {
        long blr = intent.getLongExtra(BLR_TIME_FROM_SBG, 0);
        // A missing extra reads as 0, so it fails this check the same way as any value of 1000 or
        // less; such intents change nothing.
        if (blr > 1000) {
            // When the sender gives no update time, the time of receipt is stored instead.
            long blrLastUpdateTime = intent.getLongExtra(BLR_LAST_UPDATE_TIME_FROM_SBG,
                    System.currentTimeMillis());
            GlanceLoggerFactory.getLogger()
                    .d("BatteryGuruReceiver: received BLR from SBG. " + "blr:%s blrLastUpdateTime:%s",
                            blr, blrLastUpdateTime
                    );
            SystemPreferences.get().putBlrFromSbg(blr);
            SystemPreferences.get().putBlrFromSbgLastUpdateTime(blrLastUpdateTime);
            // The broadcast is sent only after both preferences are written, so a listener that
            // reacts to it reads the new pair.
            context.sendBroadcast(new Intent(StatusFragment.BLR_UPDATED_FROM_SBG));
        }
    }
}
