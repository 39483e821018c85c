package com.veldetia.smpl.support;

import android.content.Context;

/**
 * Utility class for creating {@link StringCycler} containing a formatted
 * String.
 */
public final class StringFormatter {

	/**
	 * Formats a String with the given placeholder values.
	 * 
	 * @param context
	 *            the context
	 * @param resourceId
	 *            The id of the resource containing the pattern to be formatted.
	 * @param args
	 *            the arguments with the replacements for the getMessage
	 *            placeholders.
	 * @return <code>StringCycler</code> returning the correctly localized
	 *         message with replaced placeholders.
	 */
	public static StringCycler format(final Context context,
			final int resourceId, final Object... args) {
		// The application context is used so the formatted text does not depend on a short-lived
		// component context.
		final Context applicationContext = context.getApplicationContext();
		// getString substitutes args into the resource pattern; with no args the pattern is
		// returned as is. The result is wrapped as a single-entry cycler.
		return new StringCycler(
				new String[] { applicationContext.getString(resourceId, args) });
	}
}
