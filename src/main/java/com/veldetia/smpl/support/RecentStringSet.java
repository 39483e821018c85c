/*
 * Keeps up to five distinct non-null strings in a fixed ring; once full, each new value overwrites
 * the oldest slot, and contains scans every slot, skipping empty ones.
 */
package com.veldetia.smpl.support;

public class RecentStringSet {

	protected String[] entries = new String[5];
	private int nextIndex = 0;

	public RecentStringSet() {
	}

	public final void add(String value) {
		if ((value == null) || (this.contains(value))) {
			// ignore add if entry exists
			return;
		}
		// Example: after six distinct adds, slot 0 holds the sixth value and the first one is no
		// longer found.
		entries[nextIndex] = value;
		nextIndex++;

		if (nextIndex >= entries.length) {
			nextIndex = 0;
		}
	}

	public final boolean contains(String value) {
		boolean found = false;
		for (final String entry : entries) {
			if (entry == null) {
				// ignore null entry
				continue;
			}
			if (entry.equals(value)) {
				found = true;
				break;
			}
		}
		return found;
	}
}
