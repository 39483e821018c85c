/*
 * Holds one adapter row as display-ready text built by PacketAdapter.buildItems, with the counts
 * kept as capped strings that getItemViewType compares literally.
 */
package com.veldetia.smpl.layout;

import com.veldetia.smpl.pojo.Poke;

public final class PacketItem {
    public PacketItem(String duration, String price, String id, boolean enabled, Poke poke, String originalPrice, String rewardsCount, String refundsCount, String totalCount) {
        this.duration = duration;
        this.price = price;
        this.id = id;
        this.enabled = enabled;
        this.poke = poke;
        this.originalPrice = originalPrice;
        this.rewardsCount = rewardsCount;
        this.refundsCount = refundsCount;
        this.totalCount = totalCount;
    }

    /**
     * Packet id that reload uses to restore the selection after rows are rebuilt.
     */
    public final String id;
    public final String duration;
    public final String price;
    public final String originalPrice;
    public final boolean enabled;
    public final Poke poke;
    public final String rewardsCount;
    public final String refundsCount;
    public final String totalCount;
}
