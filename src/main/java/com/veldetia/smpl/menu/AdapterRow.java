package com.veldetia.smpl.menu;

/**
 * One row of the history list, showing one purchase.
 */
public class AdapterRow {
	public final PacketItem packet;

	public AdapterRow(PacketItem packet) {
		this.packet = packet;
	}
}
