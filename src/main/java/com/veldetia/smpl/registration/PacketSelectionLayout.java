package com.veldetia.smpl.registration;

import android.content.Context;

import com.veldetia.smpl.layout.PacketAdapter;
import com.veldetia.smpl.pojo.Packet;

import java.util.List;

/**
 * Packet list of the tutorial: the packets on offer, selected without a real purchase.
 */
public class PacketSelectionLayout extends PacketAdapter {

    public PacketSelectionLayout(Context context) {
        super(context);
    }

    /**
     * Clears the selection and returns the lowest and the highest cost of the packets shown, or
     * zeros when there are none.
     */
    public final float[] clearSelectionAndGetPriceRange() {
        clearSelection();

        float[] edges = {0f, 0f};
        boolean first = true;
        List<Packet> packets = loadPackets();
        for (Packet packet : packets) {
            if (packet.getHidden()) {
                continue;
            }
            float cost = packet.getCost();
            if (first || cost < edges[0]) {
                edges[0] = cost;
            }
            if (first || cost > edges[1]) {
                edges[1] = cost;
            }
            first = false;
        }
        return edges;
    }

    /**
     * True once a packet is selected, so the tutorial can move on to the purchase button.
     */
    public final boolean isPacketSelected() {
        return hasSelection();
    }
}
