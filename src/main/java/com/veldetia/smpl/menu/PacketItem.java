package com.veldetia.smpl.menu;

import android.content.Context;

import com.veldetia.smpl.support.DateFormatter;

/**
 * One purchase of the history: the packet's duration text, when it was bought and its price.
 */
public class PacketItem {
	public final String name;
	public final String date;
	public final String price;

	public PacketItem(Context context, String name, long timestamp, String price) {
		this.name = name;
		this.date = DateFormatter.getInstance(context).formatDateTime(timestamp);
		this.price = price;
	}
}
