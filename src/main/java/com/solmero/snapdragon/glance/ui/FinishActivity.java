/*
 * Activity that, as soon as it is created, logs and calls finishAffinity. This finishes it and the
 * activities below it in the same task that share its affinity.
 */
package com.solmero.snapdragon.glance.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.glance.logging.GlanceLoggerFactory;

public class FinishActivity extends FragmentActivity {

    private static final Logger logger = GlanceLoggerFactory.getLogger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("FinishActivity.onCreate()");
        finishAffinity();
    }
}
