/*
 * Turns the packets returned by PacketManager into display rows and shows them in a RecyclerView
 * with single selection. buildItems converts each packet into an immutable PacketItem that holds
 * ready-made duration, price and capped count text. getItemViewType then reads those strings to
 * pick one of four layouts and holder classes. Selection lives in selectedPosition plus
 * selectedHolder, which the click listener from onCreateViewHolder, setSelectedPosition,
 * clearSelection and onBindViewHolder all update. The previous holder is unhighlighted directly
 * rather than through a rebind, and reload rebuilds the rows while restoring the selection by
 * packet id.
 */
package com.veldetia.smpl.layout;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.support.CurrencyFormatter;
import com.veldetia.smpl.support.NumberParser;
import com.veldetia.smpl.support.PeriodUtils;
import com.veldetia.smpl.support.TimeUnits;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;

import java.util.ArrayList;
import java.util.List;

import lk.digimore.fwd.smpl.R;

import org.joda.time.Period;

public class PacketAdapter extends RecyclerView.Adapter {
    /**
     * Keeps the application context rather than the caller's, so the adapter does not hold on to
     * an activity. Rows are built at once from loadPackets, so an override of loadPackets runs
     * before any subclass fields are set.
     */
    public PacketAdapter(Context context) {
        this.context = context.getApplicationContext();
        this.items = buildItems(this.context, this.loadPackets());
    }

    /**
     * Captures the selected packet id before the rows are replaced, then maps it to its new index,
     * so a selection follows its packet through reordering. If the packet is gone, indexOfPacketId
     * gives -1 and nothing is selected. notifyDataSetChanged rebinds the visible rows, and
     * onBindViewHolder then records selectedHolder again for the restored position.
     */
    public final void reload() {
        String selectedId = this.getSelectedPacketId();
        this.items = buildItems(this.context, this.loadPackets());
        this.selectedPosition = this.indexOfPacketId(selectedId);
        this.notifyDataSetChanged();
    }



    /**
     * Application context, used for resources and for the currency string that getItemViewType
     * searches for.
     */
    protected Context context;
    /**
     * Rows in display order, one per non-hidden packet; replaced as a whole by reload.
     */
    protected PacketItem[] items;
    /**
     * Optional outside listener, told of each click only after the adapter has updated its own
     * selection.
     */
    public ItemClickListener itemClickListener;



    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.length;
    }

    // 0 = plain packet, 1 = discount, 2 = multiple discount, 3 = welcome
    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions fall back to the plain layout rather than throwing.
        if (position < 0 || position >= this.items.length) {
            return 0;
        }

        PacketItem item = items[position];

        // The counts are the text made by formatCount, so they are compared as strings; for
        // example rewards 1 and refunds 1 give totalCount "2", which is neither "0" nor "1".
        boolean multipleItems = !("0".equals(item.totalCount) || "1".equals(item.totalCount));
        // A single reward or refund counts as a discount; with no rewards or refunds, a price that
        // differs from the original and contains the currency string also counts as one.
        boolean hasDiscount = "1".equals(item.rewardsCount) || "1".equals(item.refundsCount)
                || ("0".equals(item.rewardsCount) && "0".equals(item.refundsCount)
                    && !item.price.equals(item.originalPrice) && item.price.contains(this.context.getString(R.string.currency)));
        // Same test as the second discount branch, but for a price text that lacks the currency
        // string.
        boolean isWelcome = ("0".equals(item.rewardsCount) && "0".equals(item.refundsCount)
                && !item.price.equals(item.originalPrice) && !item.price.contains(this.context.getString(R.string.currency)));

        // Tests are taken in this order, so a row matching several gets the first: multiple, then
        // discount, then welcome. For example rewards 2 and refunds 0 fail hasDiscount but are
        // caught here as type 2.
        if (multipleItems) {
            return 2;
        } else if (hasDiscount) {
            return 1;
        } else if (isWelcome) {
            return 3;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The plain layout serves type 0 and any unknown type; both switches must stay in step so
        // each layout gets the holder that knows its view ids.
        int layout = R.layout.packet_item;

        switch (viewType) {
            case 1:
                layout = R.layout.packet_item_discount;
                break;
            case 2:
                layout = R.layout.packet_item_discount_multiple;
                break;
            case 3:
                layout = R.layout.packet_item_welcome;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = inflater.inflate(layout, parent, false);

        BaseHolder holder = null;

        switch (viewType) {
            case 1:
                holder = new DiscountHolder(view);
                break;
            case 2:
                holder = new MultipleDiscountHolder(view);
                break;
            case 3:
                holder = new WelcomeHolder(view);
                break;
            default:
                holder = new PacketItemHolder(view);
                break;
        }

        // Effectively final copy so the anonymous listener can record which holder became
        // selected.
        final BaseHolder finalHolder = holder;

        // Installed after the holder is built, which is why BaseHolder.onClick checks for null.
        // Clicking a selected row clears the selection; clicking another row unhighlights the
        // previous holder first, so only one frame shows as selected.
        holder.clickListener = new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // view is the row's root view, whose selected state tracks this toggle, while
                // setHighlighted marks the inner frame.
                if (view.isSelected()) {
                    clearSelection();
                    view.setSelected(false);
                } else {
                    deselectSelectedHolder();
                    selectedPosition = position;
                    selectedHolder = finalHolder;
                    view.setSelected(true);
                }

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position);
                }
            }
        };

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every holder made by onCreateViewHolder extends BaseHolder, so the cast holds; the
        // instanceof chain below must cover the same holder classes created there.
        BaseHolder holder = (BaseHolder)viewHolder;
        PacketItem item = items[position];

        if (holder instanceof PacketItemHolder) {
            PacketItemHolder packetItemHolder = (PacketItemHolder)holder;

            packetItemHolder.durationView.setText(item.duration);
            packetItemHolder.priceView.setText(item.price);

            boolean itemEnabled = item.enabled;
            packetItemHolder.frame.setEnabled(itemEnabled);
            packetItemHolder.durationView.setEnabled(itemEnabled);
            packetItemHolder.priceView.setEnabled(itemEnabled);

            // The highlight is set on every bind, which also clears it on a recycled holder that
            // last showed the selected row.
            packetItemHolder.setHighlighted(position == selectedPosition);
        } else if (holder instanceof DiscountHolder) {
            DiscountHolder discountHolder = (DiscountHolder)holder;

            discountHolder.durationView.setText(item.duration);
            discountHolder.priceOfferView.setText(item.price);
            discountHolder.priceOfferView.setTag(item.id);
            discountHolder.priceOriginalView.setText(item.originalPrice);

            boolean itemEnabled = item.enabled;
            discountHolder.frame.setEnabled(itemEnabled);
            discountHolder.durationView.setEnabled(itemEnabled);
            discountHolder.priceOfferView.setEnabled(itemEnabled);
            discountHolder.priceOriginalView.setEnabled(itemEnabled);

            discountHolder.setHighlighted(position == selectedPosition);
        } else if (holder instanceof MultipleDiscountHolder) {
            MultipleDiscountHolder multipleDiscountHolder = (MultipleDiscountHolder)holder;

            multipleDiscountHolder.durationView.setText(item.duration);
            multipleDiscountHolder.priceOfferView.setText(item.price);
            multipleDiscountHolder.priceOriginalView.setText(item.originalPrice);
            // The counter shows the combined rewards and refunds text, capped at 99.
            multipleDiscountHolder.counterView.setText(item.totalCount);

            boolean itemEnabled = item.enabled;
            multipleDiscountHolder.frame.setEnabled(itemEnabled);
            multipleDiscountHolder.durationView.setEnabled(itemEnabled);
            multipleDiscountHolder.priceOfferView.setEnabled(itemEnabled);
            multipleDiscountHolder.priceOriginalView.setEnabled(itemEnabled);
            multipleDiscountHolder.counterView.setEnabled(itemEnabled);
            multipleDiscountHolder.counterCircleView.setEnabled(itemEnabled);

            multipleDiscountHolder.setHighlighted(position == selectedPosition);
        } else if (holder instanceof WelcomeHolder) {
            WelcomeHolder welcomeHolder = (WelcomeHolder)holder;

            welcomeHolder.durationView.setText(item.duration);
            welcomeHolder.priceView.setText(item.price);

            boolean itemEnabled = item.enabled;
            welcomeHolder.frame.setEnabled(itemEnabled);
            welcomeHolder.durationView.setEnabled(itemEnabled);
            welcomeHolder.priceView.setEnabled(itemEnabled);

            welcomeHolder.setHighlighted(position == selectedPosition);
        }

        // Remembers the holder now showing the selected row, so deselectSelectedHolder can
        // unhighlight it later without a rebind.
        if (position == this.selectedPosition) {
            this.selectedHolder = holder;
        }
    }



    /**
     * -1 means nothing is selected; any other value is an index into items.
     */
    int selectedPosition = -1;
    /**
     * Holder last bound or clicked at selectedPosition; used only to unhighlight it when the
     * selection moves or is cleared.
     */
    BaseHolder selectedHolder = null;

    public final boolean hasSelection() {
        return this.selectedPosition != -1;
    }

    public final boolean isEmpty() {
        return this.items == null || this.items.length == 0;
    }

    /**
     * Returns false for an empty list; items comes from buildItems, which returns an array even
     * when there are no packets.
     */
    public final boolean anyEnabled() {
        boolean anyEnabled = false;

        for (PacketItem item : this.items) {
            if (item.enabled) {
                anyEnabled = true;
                break;
            }
        }

        return anyEnabled;
    }

    /**
     * Linear scan that returns the first row whose id equals packetId, or -1 when none match;
     * reload uses it to turn a saved id back into a position.
     */
    public final int indexOfPacketId(String packetId) {
        int index = -1;

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i].id.equals(packetId)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Out-of-range indexes, including -1, report disabled.
     */
    public final boolean isItemEnabled(int index) {
        boolean enabled = false;

        if (index >= 0 && index < this.items.length) {
            enabled = this.items[index].enabled;
        }

        return enabled;
    }

    /**
     * An out-of-range index clears the selection without notifying a change.
     */
    public final void setSelectedPosition(int index) {
        // Unhighlights the previous holder first; selectedHolder is replaced when
        // notifyItemChanged causes the new row to be rebound.
        this.deselectSelectedHolder();
        this.selectedPosition = index >= 0 && index < this.items.length ? index : -1;

        if (this.selectedPosition != -1) {
            this.notifyItemChanged(index);
        }
    }

    /**
     * Returns an empty string when nothing is selected, so callers should check hasSelection
     * rather than test for null.
     */
    public final String getSelectedPacketId() {
        return this.selectedPosition == -1 ? "" : this.items[this.selectedPosition].id;
    }

    /**
     * Gives a fresh empty Poke when nothing is selected; rows from packets without a poke also
     * carry an empty one, so the result is not null.
     */
    public Poke getSelectedPoke() {
        return this.selectedPosition == -1 ? new Poke() : this.items[this.selectedPosition].poke;
    }

    /**
     * Does not notify the adapter; the old holder is unhighlighted directly instead.
     */
    public final void clearSelection() {
        this.deselectSelectedHolder();

        this.selectedPosition = -1;
        this.selectedHolder = null;
    }

    /**
     * BaseHolder has no setHighlighted, so each holder class is matched by type; a null holder, as
     * after clearSelection, does nothing.
     */
    private void deselectSelectedHolder() {
        if (this.selectedHolder != null) {
            if (this.selectedHolder instanceof PacketItemHolder) {
                ((PacketItemHolder)this.selectedHolder).setHighlighted(false);
            } else if (this.selectedHolder instanceof DiscountHolder) {
                ((DiscountHolder)this.selectedHolder).setHighlighted(false);
            } else if (this.selectedHolder instanceof MultipleDiscountHolder) {
                ((MultipleDiscountHolder)this.selectedHolder).setHighlighted(false);
            } else if (this.selectedHolder instanceof WelcomeHolder) {
                ((WelcomeHolder)this.selectedHolder).setHighlighted(false);
            }
        }
    }



    /**
     * Called from the constructor and from reload; whatever it returns is filtered and formatted
     * by buildItems.
     */
    public List<Packet> loadPackets() {
        return PacketManager.getInstance(this.context).getVisiblePackets();
    }

    /**
     * Converts packets into rows in list order, skipping hidden ones, so row indexes follow the
     * visible order, not the packet list's.
     */
    private static PacketItem[] buildItems(Context context, List<Packet> packets) {
        List<PacketItem> items = new ArrayList<>();

        for (int i = 0; i < packets.size(); ++i) {
            Packet packet = packets.get(i);

            if (packet.getHidden()) {
                continue;
            }

            Period period = PeriodUtils.parseDuration(packet);

            String duration = null;
            Resources resources = context.getApplicationContext().getResources();

            // Only the largest nonzero unit is shown: weeks are folded into days using the
            // configured days per week, then hours, minutes and seconds are tried in turn. For
            // example 1 week and 2 days with 7 days per week gives 9 days, while 1 day and 6 hours
            // shows only the day.
            int days = period.getDays() + period.getWeeks() * TimeUnits.getInstance(context).getDaysPerWeek();

            if (days != 0) {
                duration = resources.getQuantityString(R.plurals.str_days, days, days);
            } else {
                int hours = period.getHours();

                if (hours != 0) {
                    duration = resources.getQuantityString(R.plurals.str_hours, hours, hours);
                } else {
                    int minutes = period.getMinutes();

                    if (minutes != 0) {
                        duration = resources.getQuantityString(R.plurals.str_abbreviated_minutes, minutes, minutes);
                    } else {
                        int seconds = period.getSeconds();
                        // An all-zero period falls through to here and shows zero seconds.
                        duration = resources.getQuantityString(R.plurals.str_abbreviated_seconds, seconds, seconds);
                    }
                }
            }

            // Missing pokes are replaced with an empty Poke so the selected poke is not null.
            Poke poke = packet.getPoke() != null ? packet.getPoke() : new Poke();

            int rewards = packet.getRewards();
            int refunds = packet.getRefunds();
            String rewardsText = formatCount(rewards);
            String refundsText = formatCount(refunds);

            // The total is summed before capping, so rewards 60 and refunds 50 give 110, shown as
            // the capped 99.
            String totalText = formatCount(rewards + refunds);

            String price = null;
            String originalPrice = null;

            float cost = packet.getCost();
            float originalCost = packet.getOriginalCost();
            // Any reward or refund makes the price the free text while the original cost stays
            // formatted for comparison.
            boolean hasDiscount = rewards + refunds > 0;
            boolean hasPrice = cost > 0;

            if (hasDiscount) {
                price = context.getString(R.string.packet_price_free);
                originalPrice = CurrencyFormatter.getInstance(context).formatCurrency(originalCost);
            } else if (hasPrice) {
                // Costs below the integer_only_minimum_cost resource use formatCurrency; at or
                // above it both prices use formatWholeCurrency, chosen by cost alone, so the
                // original price follows the offer's format.
                if (cost < context.getResources().getInteger(R.integer.integer_only_minimum_cost)) {
                    price = CurrencyFormatter.getInstance(context).formatCurrency(cost);
                    originalPrice = CurrencyFormatter.getInstance(context).formatCurrency(originalCost);
                } else {
                    price = CurrencyFormatter.getInstance(context).formatWholeCurrency(cost);
                    originalPrice = CurrencyFormatter.getInstance(context).formatWholeCurrency(originalCost);
                }
            } else {
                // A zero or negative cost with no rewards or refunds also shows the free text.
                price = context.getString(R.string.packet_price_free);
                originalPrice = CurrencyFormatter.getInstance(context).formatCurrency(originalCost);
            }

            items.add(new PacketItem(duration, price, packet.getId(), packet.getEnabled(), poke, originalPrice, rewardsText, refundsText, totalText));
        }

        return items.toArray(new PacketItem[0]);
    }

    /**
     * Caps at 99 so the counter stays at two digits for non-negative counts; getItemViewType
     * compares the result against "0" and "1".
     */
    private static String formatCount(int count) {
        return NumberParser.intToString(count > 99 ? 99 : count, "0");
    }

    /**
     * Registers itself as the click handler of the row's root view and forwards each click, with
     * the holder's current position, to the clickListener that onCreateViewHolder sets.
     */
    public static class BaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BaseHolder(View view) {
            super(view);

            view.setOnClickListener(this);
        }

        ItemClickListener clickListener;

        @Override
        public void onClick(View view) {
            if (this.clickListener != null) {
                this.clickListener.onItemClick(view, this.getPosition());
            }
        }
    }

    /**
     * Views for the plain layout; the ids must exist in packet_item, or findViewById leaves the
     * fields null.
     */
    public final static class PacketItemHolder extends BaseHolder {
        final RelativeLayout frame;
        public final TextView durationView;
        public final TextView priceView;

        public PacketItemHolder(View view) {
            super(view);

            this.frame = (RelativeLayout)view.findViewById(R.id.relative_layout_packet_item_frame);
            this.durationView = (TextView)view.findViewById(R.id.text_view_packet_item_duration);
            this.priceView = (TextView)view.findViewById(R.id.text_view_packet_item_price);
        }

        /**
         * Marks only the frame as selected, separate from the root view's selected state used by
         * the click toggle.
         */
        public final void setHighlighted(boolean highlighted) {
            this.frame.setSelected(highlighted);
        }
    }

    /**
     * Views for the single-discount layout, which shows both the offer and the original price.
     */
    public final static class DiscountHolder extends BaseHolder {
        final RelativeLayout frame;
        public final TextView durationView;
        public final TextView priceOfferView;
        public final TextView priceOriginalView;

        public DiscountHolder(View view) {
            super(view);

            this.frame = (RelativeLayout)view.findViewById(R.id.relative_layout_packet_item_discount_frame);
            this.durationView = (TextView)view.findViewById(R.id.text_view_packet_item_discount_duration);
            this.priceOfferView = (TextView)view.findViewById(R.id.text_view_packet_item_discount_price_offer);
            this.priceOriginalView = (TextView)view.findViewById(R.id.text_view_packet_item_discount_price_original);
        }

        public final void setHighlighted(boolean highlighted) {
            this.frame.setSelected(highlighted);
        }
    }

    /**
     * Views for the multiple-discount layout, which adds a counter and its circle image to the
     * discount fields.
     */
    public final static class MultipleDiscountHolder extends BaseHolder {
        final RelativeLayout frame;
        public final TextView durationView;
        public final TextView priceOfferView;
        public final TextView priceOriginalView;
        public final TextView counterView;
        final ImageView counterCircleView;

        public MultipleDiscountHolder(View view) {
            super(view);

            this.frame = (RelativeLayout)view.findViewById(R.id.relative_layout_packet_item_discount_multiple_frame);
            this.durationView = (TextView)view.findViewById(R.id.text_view_packet_item_discount_multiple_duration);
            this.priceOfferView = (TextView)view.findViewById(R.id.text_view_packet_item_discount_multiple_price_offer);
            this.priceOriginalView = (TextView)view.findViewById(R.id.text_view_packet_item_discount_multiple_price_original);
            this.counterView = (TextView)view.findViewById(R.id.text_view_packet_item_discount_multiple_counter);
            this.counterCircleView = (ImageView)view.findViewById(R.id.image_view_packet_item_discount_multiple_counter_circle);
        }

        public final void setHighlighted(boolean highlighted) {
            this.frame.setSelected(highlighted);
        }
    }

    /**
     * Views for the welcome layout, which has the same fields as the plain layout under different
     * ids.
     */
    public final static class WelcomeHolder extends BaseHolder {
        final RelativeLayout frame;
        public final TextView durationView;
        public final TextView priceView;

        public WelcomeHolder(View view) {
            super(view);

            this.frame = (RelativeLayout)view.findViewById(R.id.relative_layout_packet_item_welcome_frame);
            this.durationView = (TextView)view.findViewById(R.id.text_view_packet_item_welcome_duration);
            this.priceView = (TextView)view.findViewById(R.id.text_view_packet_item_welcome_price);
        }

        public final void setHighlighted(boolean highlighted) {
            this.frame.setSelected(highlighted);
        }
    }



    /**
     * Used both for the adapter's own selection handler and for outside listeners; position is the
     * holder's position at click time.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }
}
