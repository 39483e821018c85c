package com.veldetia.smpl.support;

/**
 * Utility class that groups some functions to work with string arrays.
 */
public final class StringArrayUtils {
	/**
	 * Returns false for a null array; a null element matches only a null str.
	 */
	public static boolean containsExact(final String[] array, final String str) {
		boolean result = false;

		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				String elem = array[i];

				if (elem == null) {
					if (str == null) {
						result = true;
						break;
					}
				} else if (elem.equals(str)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Checks whether a string array contains some string regardless of the character sequence case
	 * @param array Array to check
	 * @param str String to find
	 * @return <code>true</code> if the specified string is present in the array otherwise <code>false</code>
	 */
	public static boolean containsIgnoreCase(final String[] array, final String str) {
		// Same null rules as containsExact, with case ignored for non-null elements.
		boolean result = false;

		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				String elem = array[i];

				if (elem == null) {
					if (str == null) {
						result = true;
						break;
					}
				} else if (elem.equalsIgnoreCase(str)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
}
