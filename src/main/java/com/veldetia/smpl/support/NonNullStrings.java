package com.veldetia.smpl.support;

import java.util.ArrayList;

/**
 * Utility class for holding <code>String</code> elements.
 * Stores the elements of array as <code>this.entries</code>.
 */
public class NonNullStrings extends RecentStringSet {
	
	/**
	 * Returns the null-filtered version of the internal array, an array
	 * containing <code>String</code> elements.
	 * 
	 * @return <code>String[]</code> string array containing non null elements.
	 */
	public final String[] getNonNull() {
		final ArrayList < String > list = new ArrayList < String >();
		for (final String entry : this.entries) {
			if (null != entry) {
				list.add(entry);
			}
		}
		// Order is preserved; if every entry is null the result is an empty array, never null.
		return list.toArray(new String[0]);
	}

	/**
	 * @return true if data available
	 */
	public final boolean hasNonNull() {
		// Returns at the first non-null entry; an all-null or empty entries array gives false.
		boolean found = false;
		for (final String entry : this.entries) {
			if (null != entry) {
				found = true;
				break;
			}
			
		}
		return found;
	}
}
