package com.solmero.snapdragon.glance.data.alarm;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A utility class that pull the next alarm that will occur
 */
public class NextAlarm {

  /**
   * Whitespace followed by a digit: the gap before the time in the formatted alarm.
   */
  private static final Pattern DIGITS = Pattern.compile("\\s[0-9]");

  private NextAlarm() {
  }

  @Nullable
  public static String get(Context context) {

    String alarmTime =
        Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);

    if (!TextUtils.isEmpty(alarmTime)) {
      Matcher matcher = DIGITS.matcher(alarmTime);
      // The match must not start the string, so some text stays before the break. "Mon 7:00"
      // becomes "Mon\n7:00", with the whitespace replaced. Without a match the result is null, not
      // the raw string.
      if (matcher.find() && matcher.start() > 0) {

        // Add a line break in the alarm.

        return alarmTime.substring(0, matcher.start()) + "\n" + alarmTime.substring(matcher.start() + 1);
      }
    }

    return null;
  }
}
