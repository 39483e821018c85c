package com.veldetia.smpl.support;

import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.pojo.PacketCommon;

import lk.digimore.fwd.smpl.R;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

/**
 * Parses periods from ISO strings.
 */
public final class PeriodUtils {
  /**
   * Normalizing folds overflow into larger fields, e.g. PT90M becomes PT1H30M. It throws on
   * unparsable input.
   */
  public static Period parseDuration(PacketCommon packetCommon) {
    return
        Period.parse(packetCommon.getDuration(), ISOPeriodFormat.standard())
        .normalizedStandard();
  }

  public static long parseMillis(String dateTime) {
    return
        DateTime.parse(dateTime, ISODateTimeFormat.dateTimeParser())
        .getMillis();
  }

  public static long durationMillis(PacketCommon packetCommon) {
    long durationMillis = 0;
    try {
      // toStandardDuration throws for periods with months or years; the catch turns that into 0 as
      // well.
      durationMillis =
        parseDuration(packetCommon)
        .toStandardDuration()
        .getMillis();
    } catch (RuntimeException error) {
      // unparsable duration counts as zero
    }

    return durationMillis;
  }

  public static String dayName(DateTime dateTime) {
    final String[] dayNames = {
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday",
        "Sunday" };

    // Joda numbers days from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the array. The
    // names are fixed English.
    return dayNames[dateTime.dayOfWeek().get() - 1];
  }

  /**
   * Formats period in ISO format into simple string.
   *
   * @param context
   *    application context
   * @param period
   *    duration as ISO period
   *
   * @return human readable period
   */
  public static String formatPeriod(Context context, Period period) {
    Resources resources = context.getApplicationContext().getResources();
    // Called only so that the static week length is loaded before it is read.
    TimeUnits.getInstance(context);

    int count;
    String duration; // eg 3 days
    // Weeks are folded into days, so P1W2D reads as 9 days. Only the largest non-zero unit is
    // shown.
    if ((count = (TimeUnits.getDaysPerWeek() * period.getWeeks()) + period.getDays()) != 0) {
      duration = resources.getQuantityString(R.plurals.str_days, count, count);
    } else if ((count = period.getHours()) != 0) {
      duration = resources.getQuantityString(R.plurals.str_hours, count, count);
    } else if ((count = period.getMinutes()) != 0) {
      duration = resources.getQuantityString(R.plurals.str_minutes, count, count);
    } else {
      // Falls through to seconds, so an all-zero period prints as 0 seconds. Months and years are
      // never shown.
      count = period.getSeconds();
      duration = resources.getQuantityString(R.plurals.str_seconds, count, count);
    }

    return duration;
  }

  /**
   * Formats ISO duration into simple string.
   *
   * @param context
   *    application context
   * @param duration
   *    duration as ISO string
   *
   * @return human readable duration
   */
  public static String formatDuration(Context context, String duration) {
    // The period is not normalized here, so PT90M prints as 90 minutes.
    return formatPeriod(context, Period.parse(duration, ISOPeriodFormat.standard()));
  }
}
