package com.veldetia.smpl.support;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.event.DeviceEvent;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.Period;

/**
 * Determines the constants used for calculation with time.
 */
public class TimeUnits {
  /**
   * Ordered from smallest to largest; nextLarger and nextSmaller walk this order.
   */
  public enum Unit {SEC, MIN, HOUR, DAY}

  // loaded from resources and kept at one place only
  private static int secsPerMinute;
  private static int minsPerHour;
  private static int hoursPerDay;
  private static int daysPerWeek;
  private static int daysPerYear;
  private static long msPerSecond;
  private static long msPerMinute;
  private static long msPerHour;
  private static long msPerDay;
  private static String secondLabel;
  private static String minuteLabel;
  private static String hourLabel;
  private static String dayLabel;

  // proper singleton requires volatile and synchronized as well
  @SuppressLint("StaticFieldLeak")
  private static volatile TimeUnits instance;

  private final Context appContext;

  private TimeUnits(Context context) {
    appContext = context.getApplicationContext();

    loadValues();

    // Registers for locale-change events so labels are reloaded; the singleton keeps the
    // registration for the process lifetime.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  // proper singleton requires an extra check as well
  public static TimeUnits getInstance(Context context) {
    // Reading the volatile field once into a local avoids a second volatile read on the fast path.
    TimeUnits localRef = instance;
    if (localRef == null) {
      synchronized (TimeUnits.class) {
        localRef = instance;
        if (localRef == null) {
          instance = localRef = new TimeUnits(context);
        }
      }
    }

    return localRef;
  }

  // ensure translations are reloaded when language changes
  @Subscribe
  public void onEvent(DeviceEvent event) {
    if (DeviceEvent.DeviceEventType.LOCALE_CHANGED.equals(event.type)) {
      // Reloads both numbers and labels, though only the labels depend on locale.
      loadValues();
    }
  }

  /**
   * Values are zero until getInstance has run once. Unknown units fall to DAY.
   */
  public static long getUnitMillis(Unit unit) {
    switch (unit) {
      case SEC:
        return msPerSecond;
      case MIN:
        return msPerMinute;
      case HOUR:
        return msPerHour;
      case DAY:
      default:
        return msPerDay;
    }
  }

  /**
   * Returns how many of this unit make up the next larger one, except DAY, which gives days per
   * year.
   */
  public static int getUnitCount(Unit unit) {
    switch (unit) {
      case SEC:
        return secsPerMinute;
      case MIN:
        return minsPerHour;
      case HOUR:
        return hoursPerDay;
      case DAY:
      default:
        return daysPerYear;
    }
  }

  public static String getUnitLabel(Unit unit) {
    switch (unit) {
      case SEC:
        return secondLabel;
      case MIN:
        return minuteLabel;
      case HOUR:
        return hourLabel;
      case DAY:
      default:
        return dayLabel;
    }
  }

  public static int getDaysPerWeek() {
    return daysPerWeek;
  }

  /**
   * Moves up one unit eg from minutes to hours.
   *
   * <p>
   * DAY is the largest supported unit.
   *
   * @param current
   *    unit to shift up from
   *
   * @return next larger unit
   */
  public static Unit nextLarger(Unit current) {
    switch (current) {
      case SEC:
        return Unit.MIN;
      case MIN:
        return Unit.HOUR;
      case HOUR:
        return Unit.DAY;
      case DAY:
      default:
        // DAY maps to itself, so repeated calls stop at DAY.
        return Unit.DAY;
    }
  }

  /**
   * Decrements the units eg hours to minutes.
   *
   * <p>
   * SEC is the smallest supported unit.
   *
   * @param current
   *    unit to shift down by one
   *
   * @return next smaller unit
   */
  public static Unit nextSmaller(Unit current) {
    switch (current) {
      case DAY:
        return Unit.HOUR;
      case HOUR:
        return Unit.MIN;
      case MIN:
      case SEC:
      default:
        // SEC maps to itself, so repeated calls stop at SEC.
        return Unit.SEC;
    }
  }

  /**
   * Determines the most suitable period unit to use.
   *
   * <p>
   * HOUR if weeks or days are set, MIN if only hours are set, SEC otherwise.
   *
   * @param period
   *    ISO period
   */
  public static Unit unitOf(Period period) {
    // The unit returned is one step below the largest set field. Months and years are ignored, so
    // P1M gives SEC.
    if (period.getWeeks() == 0 && period.getDays() == 0) {
      return (period.getHours() != 0) ? Unit.MIN : Unit.SEC;
    }
    return Unit.HOUR;
  }

  private void loadValues() {
    secsPerMinute = appContext.getResources().getInteger(R.integer.secs_in_min);
    minsPerHour = appContext.getResources().getInteger(R.integer.mins_in_hour);
    hoursPerDay = appContext.getResources().getInteger(R.integer.hours_in_day);
    daysPerWeek = appContext.getResources().getInteger(R.integer.days_in_week);
    daysPerYear = appContext.getResources().getInteger(R.integer.days_in_year);
    // Milliseconds per second is the base; every longer unit is derived from it.
    msPerSecond = appContext.getResources().getInteger(R.integer.sec_ms);

    // Multiplying by the long msPerSecond keeps these products in long arithmetic: 60 * 1000 * 60
    // * 24 = 86400000 ms per day.
    msPerMinute = secsPerMinute * msPerSecond;
    msPerHour = minsPerHour * msPerMinute;
    msPerDay = hoursPerDay * msPerHour;

    secondLabel = appContext.getString(R.string.unit_second);
    minuteLabel = appContext.getString(R.string.unit_minute);
    hourLabel = appContext.getString(R.string.unit_hour);
    dayLabel = appContext.getString(R.string.unit_day);
  }
}
