package com.veldetia.smpl.support;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.event.DeviceEvent;

import java.text.DateFormat;
import java.util.Date;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Date formatting and date calculation functionality in one place.
 */
public class DateFormatter {
  /**
   * Holds the application context so the singleton does not keep an activity alive.
   */
  public final Context context;

  // cached formats, reloaded when the locale changes
  private static DateFormat dateFormat;
  private static DateFormat timeFormat;
  private static String dateTimeSeparator;

  // proper singleton requires volatile and synchronized as well
  @SuppressLint("StaticFieldLeak")
  private static volatile DateFormatter instance;

  private DateFormatter(Context context) {
    this.context = context.getApplicationContext();

    // Loading must happen before any static format call; until then the formats are null.
    loadFormats();

    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  // proper singleton requires an extra check as well
  public static DateFormatter getInstance(Context context) {
    DateFormatter localRef = instance;
    if (localRef == null) {
      synchronized (DateFormatter.class) {
        localRef = instance;
        if (localRef == null) {
          instance = localRef = new DateFormatter(context);
        }
      }
    }

    return localRef;
  }

  // reformat dates when locale changes
  @Subscribe
  public void onEvent(DeviceEvent event) {
    if (DeviceEvent.DeviceEventType.LOCALE_CHANGED.equals(event.type)) {
      loadFormats();
    }
  }

  /**
   * Formats a timestamp as date and time.
   *
   * Example: 24.02.2015 10:30 AM
   *
   * @param millis
   *    timestamp in milliseconds
   *
   * @return formatted date and time
   */
  public static String formatDateTime(long millis) {
    Date date = new Date(millis);
    // Uses the device's date and time formats joined by a resource separator, so the output
    // follows system settings.
    return dateFormat.format(date) +
        dateTimeSeparator +
        timeFormat.format(date);
  }

  /**
   * Formats a timestamp as date.
   *
   * Example: 24.02.2015
   *
   * @param millis
   *    timestamp in milliseconds
   *
   * @return formatted date
   */
  public static String formatDate(long millis) {
    Date date = new Date(millis);
    return dateFormat.format(date);
  }

  /**
   * Formats a timestamp as time.
   *
   * Example: 10:30 AM
   *
   * @param millis
   *    timestamp in milliseconds
   *
   * @return formatted time
   */
  public static String formatTime(long millis) {
    Date date = new Date(millis);
    return timeFormat.format(date);
  }

  /**
   * Keeps the date and time zone of base and sets the wall-clock time to hour:minute:00.000.
   */
  private static long toMillisOfDay(DateTime base, int hour, int minute) {
    MutableDateTime mutableDateTime = base.toMutableDateTime();
    mutableDateTime.setHourOfDay(hour);
    mutableDateTime.setMinuteOfHour(minute);
    mutableDateTime.setSecondOfMinute(0);
    mutableDateTime.setMillisOfSecond(0);

    return mutableDateTime.getMillis();
  }

  /**
   * Checks whether the provided timestamp is within the defined blackout window.
   *
   * @param baseTime
   *    timestamp to be checked
   * @param startHour
   *    start hour of day
   * @param endHour
   *    end hour of day
   * @param startMinute
   *    start minute of hour
   * @param endMinute
   *    end minute of hour
   *
   * @return whether baseTime is within the blackout window
   */
  public static boolean isWithinWindow(
      DateTime baseTime,
      int startHour,
      int endHour,
      int startMinute,
      int endMinute) {

    boolean isWithinWindow = false;

    int checkedHour = baseTime.getHourOfDay();
    int checkedMinute = baseTime.getMinuteOfHour();

    // If the end hour is before the start hour, the window wraps past midnight, e.g. 22:00 to
    // 06:00, and matches either side.
    if (endHour < startHour) {
      // Both ends are inclusive to the minute.
      if (checkedHour < endHour || (checkedHour == endHour && checkedMinute <= endMinute)) {
        isWithinWindow = true;
      } else if (
          checkedHour > startHour ||
          (checkedHour == startHour && checkedMinute >= startMinute)) {
        isWithinWindow = true;
      }
    } else if (
        (checkedHour > startHour || (checkedHour == startHour && checkedMinute >= startMinute)) &&
        (checkedHour < endHour || (checkedHour == endHour && checkedMinute <= endMinute))) {
      isWithinWindow = true;
    }

    return isWithinWindow;
  }

  /**
   * Determines the number of milliseconds until the provided base time
   * reaches the provided time.
   *
   * Supports time in the past by bumping base time to next day, and then
   * doing the diff.
   *
   * @param baseTime
   *    base timestamp in DateTime
   * @param hour
   *    hour of day
   * @param minute
   *    minute of hour
   * @param nowMillis
   *    milliseconds representation of now
   *
   * @return time difference in milliseconds
   */
  public static long millisUntilNext(
      DateTime baseTime,
      int hour,
      int minute,
      long nowMillis) {

    // Positive when the target time today is still ahead of nowMillis.
    long timeDiff = (toMillisOfDay(baseTime, hour, minute) - nowMillis);
    if (timeDiff < 0) {
      // if end time is in the past, bump the base time to next day
      timeDiff = (toMillisOfDay(baseTime.plusDays(1), hour, minute) - nowMillis);
    }

    return timeDiff;
  }

  public static int parseHour(String hourMinute) {
    // Returns -1 when there is no colon, and 0 when the part before it does not parse.
    int hour = -1;
    if (hourMinute.contains(":")) {
      hour = NumberParser.parseIntOrDefault(hourMinute.split(":", -1)[0], 0);
    }

    return hour;
  }

  public static int parseMinute(String hourMinute) {
    int minute = -1;
    if (hourMinute.contains(":")) {
      // A trailing colon such as "10:" keeps an empty minute part, which gives 0.
      minute = NumberParser.parseIntOrDefault(hourMinute.split(":", -1)[1], 0);
    }

    return minute;
  }

  private void loadFormats() {
    // Follows the user's system date and 12/24-hour settings, not just the locale.
    dateFormat = android.text.format.DateFormat.getDateFormat(context);
    timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    dateTimeSeparator = context.getResources().getString(R.string.space_str);
  }
}
