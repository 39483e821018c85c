package com.veldetia.smpl.registration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.layout.PacketAdapter;
import com.veldetia.smpl.layout.PacketDrawerView;
import com.veldetia.smpl.support.CurrencyFormatter;
import com.veldetia.smpl.support.HtmlTextUtil;

import lk.digimore.fwd.smpl.R;

/**
 * Custom view to wrap the packet selection layout with a mocked purchase.
 */
public class PacketDrawerViewMock extends PacketDrawerView {

    /**
     * Lower edge of the price range.
     */
    private float minValue;
    /**
     * Average of the price range edges.
     */
    private float midValue;
    /**
     * Reference to the title view to update it.
     */
    private TextView titleView;
    /**
     * Records the status if any mocked purchase operation was made.
     */
    private boolean purchaseMade;

    /**
     * {@link Context}-only constructor.
     * @param context the view context
     */
    public PacketDrawerViewMock(final Context context) {
        super(context);
        // Every constructor calls this, so each way of inflating gets the mocked adapter.
        initMock();
    }

    /**
     * {@link Context} and {@link AttributeSet} constructor.
     * @param context the view context
     * @param attrs the attributes
     */
    public PacketDrawerViewMock(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initMock();
    }

    /**
     * {@link Context}, {@link AttributeSet} and default style constructor.
     * @param context the view context
     * @param attrs the attributes
     * @param defStyleAttr the default style resource
     */
    public PacketDrawerViewMock(final Context context, final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMock();
    }

    /**
     * Makes the proper initializations and preparations to show the mock content.
     */
    private void initMock() {
        // In the layout editor the adapter, managers and resources are not set up, so nothing is
        // initialized.
        if (!isInEditMode()) {
            titleView = (TextView) findViewById(R.id.text_view_packet_drawer_title);
            purchaseMade = false;

            packetAdapter = new PacketSelectionLayout(context);
            // The listener has to be set before the adapter is attached, so the first click is
            // already handled.
            packetAdapter.itemClickListener = new PacketAdapter.ItemClickListener() {

                @Override
                public void onItemClick(final View view, final int pos) {
                    // if not done yet
                    if (!purchaseMade) {
                        packetSelectListener.onItemClick(view, pos);

                        titleView.setText(context.getString(
                                R.string.text_dialog_purchase_title));
                        messageView.setText(context.getString(
                                R.string.text_dialog_purchase_msg_selected));

                        // The clicked item is disabled as well, in addition to the purchaseMade
                        // flag.
                        view.setClickable(false);

                        purchaseMade = true;
                    }
                }
            };
            packetRecycler.setAdapter(packetAdapter);
            layoutManager = new NoHorizontalScrollLayoutManager(
                    context, getResources().getBoolean(R.bool.reverse_packed_drawer_layout));
            packetRecycler.setLayoutManager(layoutManager);

            // get the price range boundaries from the adapter
            float[] edgeValues = ((PacketSelectionLayout) packetAdapter)
                    .clearSelectionAndGetPriceRange();
            // first value is the lower edge
            minValue = edgeValues[0];
            // second value is the upper edge
            float maxValue = edgeValues[1];
            // between edges
            midValue = (minValue + maxValue) / 2;
            // Runs only after minValue and midValue are set, because the balance is computed from
            // them.
            updateBalance();
        }
    }

    /**
     * Delegates to the adapter's isPacketSelected method.
     * @return the adapter's result
     */
    public final boolean isPacketSelected() {
        return ((PacketSelectionLayout) packetAdapter).isPacketSelected();
    }

    /** {@inheritDoc} */
    @Override
    public final void updateBalance() {
        if (!AccountManager.getInstance(context).isPostpaidFwd()) {
            // shows a price computed from the price range
            float balance;
            // With a selection the shown balance is midValue minus minValue (20 - 10 = 10 for
            // edges 10 and 30); without one it is midValue (20).
            if (controller != null && controller.hasSelection()) {
                balance = midValue - minValue;
            } else {
                balance = midValue;
            }
            balanceView.setText(HtmlTextUtil.replaceDigitsWithX(
                    CurrencyFormatter.getInstance(context).formatCurrency(balance)));
        } else {
            // A postpaid account shows no amount, only the empty string passed through the same
            // formatting.
            balanceView.setText(HtmlTextUtil.replaceDigitsWithX(""));
        }
    }

    @Override
    public final void showPurchaseSuccess() {
        // The success message always shows the lower edge of the price range as the price.
        String packetPrice = HtmlTextUtil.replaceDigitsWithX(
                CurrencyFormatter.getInstance(context).formatCurrency(minValue));

        String displayedText = String.format(getResources().getString(
                R.string.text_dialog_purchase_success_msg), packetPrice);
        // The text is set after the super call, so it replaces whatever message the base class
        // shows.
        super.showPurchaseSuccess();

        messageView.setText(displayedText);
    }
}
