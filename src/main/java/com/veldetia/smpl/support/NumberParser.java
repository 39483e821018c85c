package com.veldetia.smpl.support;

import com.veldetia.smpl.interaction.InteractionModels;

import org.greenrobot.eventbus.EventBus;

/**
 * The Class NumberParser. Utility class to provide a safe manner to parse
 * numbers or null strings.
 */
public final class NumberParser {

	/**
	 * Parses the long.
	 * 
	 * @param value
	 *            the value
	 * @return the long
	 */
	public static long parseLong(final String value) {
		long val = 0;
		try {
			// A null or malformed value is reported and yields 0, so 0 cannot be told apart from a
			// parse failure.
			val = Long.parseLong(value);
		} catch (final NumberFormatException ex) {
			EventBus.getDefault().post(
                    new InteractionModels.FailureInfo(Thread.currentThread()
                            .getName(), ex));
		}
		return val;
	}

	/**
	 * Parses the float.
	 * 
	 * @param value
	 *            the value
	 * @return the float
	 */
	public static float parseFloat(final String value) {
		float val = 0;
		try {
			val = Float.parseFloat(value);
		} catch (final NumberFormatException | NullPointerException ex) {
			EventBus.getDefault().post(
                    new InteractionModels.FailureInfo(Thread.currentThread()
                            .getName(), ex));
		}
		return val;
	}

	/**
	 * Entries that are empty, null or non-numeric become -1 in the result; the output length
	 * always equals the input length.
	 */
	public static int[] parseInts(String[] splitString) {
		final int[] result = new int[splitString.length];
		for (int i = 0; i < splitString.length; i++) {
			result[i] = parseIntOrDefault(splitString[i], -1);
		}
		return result;
	}

	/**
	 * Parses the integer.
	 * 
	 * @param value
	 *            the value
	 * @param def
	 *            the def
	 * @return the int
	 */
	public static int parseIntOrDefault(final String value, final int def) {
		int num = def;
		// Null and empty strings return def without posting a failure event.
		if (null != value && !value.isEmpty()) {
			try {
				num = Integer.parseInt(value);
			} catch (final NumberFormatException ex) {
				EventBus.getDefault().post(
                        new InteractionModels.FailureInfo(Thread
								.currentThread().getName(), ex));
			}
		}
		return num;
	}

    /**
     * The result parameter is returned unchanged only if conversion throws; otherwise it is
     * replaced by the decimal text of value.
     */
    public static String intToString(int value, String result) {
        try {
            result = Integer.toString(value);
        } catch (final Exception ex) {
            EventBus.getDefault().post(
                    new InteractionModels.FailureInfo(Thread
                            .currentThread().getName(), ex));
        }
        return result;
    }

}
