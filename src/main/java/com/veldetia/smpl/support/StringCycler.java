/*
 * Returns an array's strings in a repeating loop, wrapping to the start after the last, while
 * first restarts the loop; an empty array yields an empty string.
 */
package com.veldetia.smpl.support;

public final class StringCycler {

	public String[] items;
	private int index = 0;

	public StringCycler(String[] array) {
		items = array;
	}

	public final String next() {
		if (items.length == 0) {
			return "";
		}
		// Because items is public it can be swapped for a shorter array, and this reset keeps
		// index in range.
		if (index < 0 || index >= items.length) {
			index = 0;
		}
		return items[index++];
	}

	public final String first() {
		if (items.length == 0) {
			return "";
		}
		index = 0;
		return items[index++];
	}

}
