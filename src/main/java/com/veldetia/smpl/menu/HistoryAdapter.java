/*
 * Adapts a list of PacketItem objects to a RecyclerView of history rows. The constructor wraps
 * each packet in an AdapterRow once, and from then on the rows list is the only data source:
 * onBindViewHolder reads it by position and getItemCount reports its size. Each ViewHolder looks
 * up its three text views once, so binding only copies the packet's name, date and price strings.
 */
package com.veldetia.smpl.menu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import lk.digimore.fwd.smpl.R;

/**
 * Lists the purchased packets in the order the backend gives them, newest first.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

	/**
	 * HistoryActivity replaces these rows in place and sends the change notices itself.
	 */
	public final ArrayList<AdapterRow> items;
	private final LayoutInflater inflater;

	public HistoryAdapter(Context context, ArrayList<PacketItem> packets) {
		this.inflater = LayoutInflater.from(context);
		// The passed list is copied into a new list of rows, so adding to or removing from it
		// later does not reach the adapter.
		this.items = buildRows(packets);
	}

	public ArrayList<AdapterRow> buildRows(ArrayList<PacketItem> packets) {
		ArrayList<AdapterRow> rows = new ArrayList<>();
		for (PacketItem packet : packets) {
			rows.add(new AdapterRow(packet));
		}
		return rows;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row view itself.
		return new ViewHolder(inflater.inflate(R.layout.history_packet_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		PacketItem packet = items.get(position).packet;
		holder.name.setText(packet.name);
		holder.date.setText(packet.date);
		holder.price.setText(packet.price);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView date;
		final TextView price;

		ViewHolder(View view) {
			super(view);
			name = (TextView) view.findViewById(R.id.text_view_history_packet_row_name);
			date = (TextView) view.findViewById(R.id.text_view_history_packet_row_date);
			price = (TextView) view.findViewById(R.id.text_view_history_packet_row_price);
		}
	}
}
