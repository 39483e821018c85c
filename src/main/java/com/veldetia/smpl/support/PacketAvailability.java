package com.veldetia.smpl.support;

import android.content.Context;
import android.util.Log;

import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.pojo.Packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

/**
 * Utility class that allows to check the service availability
 * based on the line parameters of this service.
 * <p/>
 * The following order is used to check the availability:
 * <p/>
 * <ol>
 * <li>start</li>
 * <li>end</li>
 * <li>hour</li>
 * <li>minute</li>
 * <li>duration</li>
 * <li>weekDay</li>
 * </ol>
 */
public final class PacketAvailability {
	/** The class that encapsulates the availability time slot construction specification items */
	private static final class TimeSlotSpec {
		/** The list of hours */
		public final List<Integer> hours;
		/** The list of minutes */
		public final List<Integer> minutes;
		/** The slot duration */
		public final String duration;

		public TimeSlotSpec(final List<Integer> hoursList, final List<Integer> minutesList, final String vDuration) {
			hours = hoursList;
			minutes = minutesList;
			duration = vDuration;
		}
	}

	/** The result of the availability check */
	public static final class AvailabilityResult {
		/**
		 * The current availability state.
		 * If it is <code>true</code> then the packet is available now.
		 * If it is <code>false</code> then it is not available.
		 */
		public final boolean available;

		/**
		 * The next time instant when the packet may
		 * be available based on the packet availability settings.
		 * This variable may also be <code>null</code>.
		 */
		public final DateTime nextTime;

		/**
		 * The time at which the availability has been checked
		 * This is needed to check expiration of availability
		 * The evaluatedAt time is to be checked against
		 * the current time. If the difference between
		 * these two time instants is great enough, then
		 * the check operation should be performed once again
		 */
		public final DateTime evaluatedAt;

		public AvailabilityResult(final boolean vAvailable, final DateTime vNextTime, final DateTime vCheckOperationTime) {
			available = vAvailable;
			nextTime = vNextTime;
			evaluatedAt = vCheckOperationTime;
		}
	}

	/**
	 * Every present constraint (start, end, time slots, weekdays) must hold for the packet to be
	 * available; a packet with no constraints is always available. Any parsing failure is posted
	 * as a FailureInfo and reported as unavailable with no next time.
	 */
	public static AvailabilityResult isAvailableAt(final Packet packet, final DateTime currentDateTime) {
		AvailabilityResult result;

		if (packet.hasAvailability()) {
			try {
				// In this implementation we will not try to determine
				// whether the packet is not available by its nature.
				// We will only check the availability of the packet for
				// a specific time
				DateTime nextAvailabilityDateTime = null;
				List<Boolean> accumulator = new ArrayList<>();

				// If we have the start time, then we may
				// override the nextAvailabilityTime
				// and we will also check if the packet is available
				DateTime startDateTime = null;
				String eventStart = packet.getEventStart();
				if (eventStart != null && !eventStart.isEmpty()) {
					startDateTime = DateTime.parse(eventStart, ISODateTimeFormat.dateTimeParser());
					// The start instant itself counts as available, because not-before includes
					// equality.
					boolean res = !currentDateTime.isBefore(startDateTime);
					accumulator.add(res);
				}

				// If we have the end time, then we will check
				// if the packet is available at this time
				DateTime endDateTime = null;
				String eventEnd = packet.getEventEnd();
				if (eventEnd != null && !eventEnd.isEmpty()) {
					endDateTime = DateTime.parse(eventEnd, ISODateTimeFormat.dateTimeParser());
					// The end instant itself is still available, because not-after includes
					// equality.
					boolean res = !currentDateTime.isAfter(endDateTime);
					accumulator.add(res);
				}

				// Now let's check if the packet is available at the current time
				// Before building the time slot we should check if all the time
				// slot parameters are avaialble
				// If the packet has the time slot specification, then we build it
				// and check the availability
				// In the case if there is an empty time slot, then this let the
				// packet to be treated as not available
				TimeSlotSpec timeSlotSpec = null;
				List<Integer> hours = packet.getEventHours();
				List<Integer> minutes = packet.getEventMinutes();

				String duration = packet.getEventDuration();
				// Time slots are skipped entirely, not failed, when hours and minutes differ in
				// count or the duration is missing.
				if (hours != null && minutes != null && duration != null && !duration.isEmpty() && hours.size() == minutes.size()) {
					// Note that while specifying the time slots, the number
					// of hours and minutes should match.
					// In the case if they don't match setting this condition
					// will simply ignore the time slot part
					timeSlotSpec = new TimeSlotSpec(hours, minutes, duration);
					boolean res = containsTime(hours, minutes, duration, currentDateTime);
					accumulator.add(res);
				}

				// If the packet has the weekdays specification, then we
				// check the availability
				List<String> weekDaysList = null;
				List<String> weekDays = packet.getEventWeekDays();
				if (weekDays != null && !weekDays.isEmpty()) {
					weekDaysList = weekDays;

					// The day name is compared as text, so packet weekdays must use the same
					// naming as PeriodUtils.dayName.
					String day = PeriodUtils.dayName(currentDateTime);
					boolean res = weekDays.contains(day);
					accumulator.add(res);
				}

				// Performing the availability check
				nextAvailabilityDateTime = findNextAvailableTime(startDateTime, endDateTime, timeSlotSpec, weekDaysList, currentDateTime);

				boolean packetAvailable = true;
				// An empty accumulator leaves the result true, so a packet whose availability
				// fields are all blank is available.
				for (boolean b : accumulator) {
					packetAvailable = packetAvailable && b;
				}

				// OK this the check result
				result = new AvailabilityResult(packetAvailable, nextAvailabilityDateTime, currentDateTime);
			} catch (Exception e) {
				Log.e("PacketManager", "Unable to parse availability items: ", e);

				EventBus.getDefault()
						.post(
								new InteractionModels.FailureInfo(Thread.currentThread().getName(), e)
						);
				result = new AvailabilityResult(
						/* vAvailable */ false,
						/* vNextTime */ null,
						/* currentDateTime */ currentDateTime);
			}
		} else {
			// The packet is allways available
			result = new AvailabilityResult(
					/* vAvailable */ true,
					null,
					/* currentDateTime */ currentDateTime);
		}

		return result;
	}

	/**
	 * Falls back to UTC when the configured zone id is rejected.
	 */
	public static DateTime currentTimeInZone(final Context appCtx) {
		DateTime dateTime;

		Context ctx = appCtx.getApplicationContext();

		try {
			DateTimeZone zone = DateTimeZone.forID(ctx.getResources().getString(R.string.timezone));
			dateTime = new DateTime(zone);
		} catch (Exception e) {
			Log.w("AvailabilityHelper", "Unable to use timezone: " + e.getMessage());
			DateTimeZone zone = DateTimeZone.UTC;
			dateTime = new DateTime(zone);
		}
		return dateTime;
	}

	/**
	 * Returns the earliest time after currentDateTime at which availability may change: a slot
	 * start or end on the target or following allowed day, or the start or end bounds. Returns
	 * null when none lies in the future.
	 */
	private static DateTime findNextAvailableTime(
			final DateTime start,
			final DateTime end,
			final TimeSlotSpec timeSlotSpec,
			final List<String> mnemonicWeekDays,
			final DateTime currentDateTime
	) {
		DateTime nextTime;

		if (timeSlotSpec == null && mnemonicWeekDays == null) {
			// Arrays.asList is fixed size, so it is wrapped in an ArrayList; null bounds are
			// skipped by earliestTime.
			List<DateTime> boundaries = new ArrayList<>(Arrays.asList(start, end));
			nextTime = earliestTime(boundaries, currentDateTime);
		} else {
			// We must keep in mind that the start and end dates may
			// not include even the time slot boundaries
			// The search starts from the later of the start time and the current time
			DateTime targetDay = start != null && start.isAfter(currentDateTime) ? start : currentDateTime;
			// nextDay is used for slots after midnight, e.g. at 23:00 with a daily 08:00 slot the
			// next start is tomorrow's 08:00.
			DateTime nextDay = targetDay.plusDays(1);

			if (mnemonicWeekDays != null) {
				// In this case we should check that the target day is included
				// in the week day specification
				String mnemonicDayName = PeriodUtils.dayName(targetDay);

				// A weekday list that names no dayName result gives no next time after a week.
				int days = 0;
				while (!mnemonicWeekDays.contains(mnemonicDayName)) {
					if (++days == DateTimeConstants.DAYS_PER_WEEK) return null;
					targetDay = targetDay.plusDays(1);
					mnemonicDayName = PeriodUtils.dayName(targetDay);
					nextDay = targetDay.plusDays(1);
				}

				// nextDay moves to the next allowed weekday after targetDay, so a Friday-only list
				// with a Friday target gives the following Friday.
				mnemonicDayName = PeriodUtils.dayName(nextDay);

				while (!mnemonicWeekDays.contains(mnemonicDayName)) {
					nextDay = nextDay.plusDays(1);
					mnemonicDayName = PeriodUtils.dayName(nextDay);
				}
			}

			List<Interval> intervals = new ArrayList<>();
			if (timeSlotSpec == null) {
				// Without time slots the whole target day from 00:00 to 23:59:59.999 forms the interval
				intervals.add(new Interval(targetDay.withTime(0, 0, 0, 0), targetDay.withTime(23, 59, 59, 999)));
			} else {
				// In this case we will check the time slots
				intervals.addAll(buildIntervals(timeSlotSpec.hours, timeSlotSpec.minutes, timeSlotSpec.duration, targetDay));
				intervals.addAll(buildIntervals(timeSlotSpec.hours, timeSlotSpec.minutes, timeSlotSpec.duration, nextDay));
			}

			List<DateTime> boundaries = collectBoundaries(intervals, start, end);
			// Boundaries outside start..end cannot be a valid next time, so they are dropped.
			if (start != null) boundaries = removeBefore(boundaries, start);

			if (end != null) boundaries = removeAfter(boundaries, end);

			nextTime = earliestTime(boundaries, currentDateTime);
		}

		return nextTime;
	}

	private static List<DateTime> removeBefore(final List<DateTime> list, final DateTime limit) {
		if (limit != null) {
			// Removing elements
			Iterator<DateTime> iterator = list.iterator();
			while (iterator.hasNext()) {
				DateTime next = iterator.next();
				if (next != null && next.isBefore(limit)) {
					iterator.remove();
				}
			}
		}

		return list;
	}

	private static List<DateTime> removeAfter(final List<DateTime> list, final DateTime limit) {
		if (limit != null) {
			// Removing elements
			Iterator<DateTime> iterator = list.iterator();
			while (iterator.hasNext()) {
				DateTime next = iterator.next();
				if (next != null && next.isAfter(limit)) {
					iterator.remove();
				}
			}
		}

		return list;
	}

	private static DateTime earliestTime(final List<DateTime> times, final DateTime baseTime) {
		DateTime result = null;

		for (DateTime time : times) {
			// Strictly after the base time, so a boundary equal to now is ignored and the
			// following one is chosen.
			if (time != null && time.isAfter(baseTime) && (result == null || time.isBefore(result))) {
				result = time;
			}
		}

		return result;
	}
	
	/**
	 * Builds the intervals for the specified time slot parameters and the day.
	 *
	 * The time slot is specified with the following parameters:
	 * <ul>
	 *     <li>hour</li>
	 *     <li>minute</li>
	 *     <li>duration (e.g. PT3M for 3 minutes)</li>
	 * </ul>
	 *
	 * The time at which the time slot is started is determined
	 * by the link between the value in <code>hours</code>
	 * to the value at the same index in <code>minutes</code>.
	 *
	 * The specified day object defines the year, month and day
	 * of month that will be used for the generated intervals.
	 *
	 * @param hours The hour list
	 * @param minutes The minutes list
	 * @param duration The duration string
	 * @param day The day for which to build intervals
	 * @return A list of newly built intervals
	 */
	private static List<Interval> buildIntervals(final List<Integer> hours, final List<Integer> minutes, final String duration, final DateTime day) {
		List<Interval> result = new ArrayList<>();

		for (int i = 0; i < hours.size(); ++i) {
			// Throws on an hour outside 0-23 or a minute outside 0-59, which the caller turns into
			// unavailable.
			final DateTime start = day.withTime(hours.get(i), minutes.get(i), 0, 0);
			// Duration is an ISO period, e.g. "PT90M" makes 08:00 run to 09:30.
			final Period period = Period.parse(duration, ISOPeriodFormat.standard());
			Interval interval = new Interval(start, period);
			result.add(interval);
		}

		return result;
	}

	/**
	 * Collects the list of interval boundary points to this array and returns it.
	 *
	 * @param intervals The intervals to append
	 * @param start The start date considered to be an additional interval boundary point which could be out of any of the specified intervals
	 * @param end The end date considered to be an additional interval boundary point which could be out of any of the specified intervals
	 * @return The list containing all the interval boundary points
	 */
	private static List<DateTime> collectBoundaries(final List<Interval> intervals, final DateTime start, final DateTime end) {
		List<DateTime> boundaries = new ArrayList<>();

		for (Interval interval : intervals) {
			boundaries.add(interval.getStart());
			boundaries.add(interval.getEnd());

			// Interval.contains excludes the end instant, so a bound exactly on a slot end is not
			// added twice here.
			if (start != null && interval.contains(start)) {
				boundaries.add(start);
			}

			if (end != null && interval.contains(end)) {
				boundaries.add(end);
			}
		}

		return boundaries;
	}

	/**
	 * Defines whether the specified date time belongs to the time slot specified with the parameters on some day.
	 *
	 * Note that the number of the specified hours must match the number of the specified minutes.
	 *
	 * @param hours The hour list
	 * @param minutes The minutes list
	 * @param duration The duration string
	 * @param dateTime The date-time to check whether it belongs to the time slot
	 * @return <code>true</code> if the specified date belongs to the time slot
	 */
	private static Boolean containsTime(final List<Integer> hours, final List<Integer> minutes, final String duration, final DateTime dateTime) {
		// Only slots that start on the same day are checked, so a slot from 23:30 with PT1H does
		// not cover 00:15 of the next day.
		for (Interval interval : buildIntervals(hours, minutes, duration, dateTime)) {
			if (interval.contains(dateTime)) return true;
		}

		return false;
	}
}
