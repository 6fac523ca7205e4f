/*
 * Intent service that runs while holding a wake lock. It checks whether the screen is on and calls
 * GlanceApplication.startGlance only when the screen is off.
 */
package com.solmero.snapdragon.glance.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.solmero.consia.app.common.services.WakeLockIntentService;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.GlanceApplication;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

public class LaunchGlanceService extends WakeLockIntentService {
    private static final Logger logger = GlanceLoggerFactory.getLogger();

    public LaunchGlanceService() {
        super("LaunchGlanceService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void doWakefulWork(Intent intent, long startTime) {
        boolean screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
        logger.d("LaunchGlanceService: running... isScreenOn:%b", screenOn);
        // When the screen is already on, nothing is started and only the two log lines are
        // written.
        if (!screenOn) {
            GlanceApplication.startGlance();
        }
        logger.d("LaunchGlanceService: finished");
    }
}
