/*
 * Turns millisecond durations into display text: a localized phrase for how long ago something
 * happened, and a fixed hours:minutes:seconds string.
 */
package com.solmero.snapdragon.glance.util;

import android.content.Context;

import com.solmero.snapdragon.glance.R;

import java.util.concurrent.TimeUnit;

public class FormatUtil {
	
	private FormatUtil() {
	}

	/**
	 * Splits delta into whole days, remaining hours and remaining minutes, then reports the
	 * largest unit. Anything under one minute, including zero or negative deltas, reads as just
	 * now. Example: 90,061,000 ms is 90061 s, or 1 day, 1 hour and 1 minute, which reads as
	 * yesterday.
	 */
	public static String formatElapsedTime(Context context, long delta) {
		int seconds = (int) (delta / 1000L);
		int days = (int) TimeUnit.SECONDS.toDays(seconds);
		int hours = (int) (TimeUnit.SECONDS.toHours(seconds) - TimeUnit.DAYS
				.toHours(days));
		int minutes = (int) (TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS
				.toMinutes(TimeUnit.SECONDS.toHours(seconds)));

		String timeAgo = null;

		if (days == 0 && hours == 0 && minutes > 0) {
			timeAgo = context.getResources().getQuantityString(
					R.plurals.notification_time_mins_ago, minutes, minutes);
		} else if (days == 0 && hours > 0) {
			timeAgo = context.getResources().getQuantityString(
					R.plurals.notification_time_hrs_ago, hours, hours);
		} else if (days == 1) {
			timeAgo = context.getResources().getString(
					R.string.notification_time_yesterday);
		} else if (days > 1) {
			timeAgo = context.getResources().getQuantityString(
					R.plurals.notification_time_days_ago, days, days);
		} else {
			timeAgo = context.getResources().getString(
					R.string.notification_time_just_now);
		}

		return timeAgo;
	}
	

    /**
     * Hours are not wrapped at 24. Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and
     * 3725 - 3720 = 5 seconds, so "01:02:05".
     */
    public static String timeToHMS(long duration) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - 
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - 
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
                );                                                                
    }

}
