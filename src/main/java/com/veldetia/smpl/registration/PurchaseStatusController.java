package com.veldetia.smpl.registration;

import android.content.Context;
import android.os.Handler;

import com.veldetia.smpl.layout.PurchaseController;

/**
 * Purchase controller of the tutorial: a purchase is only acted out. The packet is confirmed and
 * then bought after a short delay, with nothing sent to the server.
 */
public class PurchaseStatusController extends PurchaseController {

    /**
     * How long the acted purchase stays in the confirming state.
     */
    private static final long CONFIRM_DELAY_MS = 1500L;

    private final Handler handler = new Handler();

    private final Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            if (isConfirming()) {
                state = PurchaseState.PURCHASE_SUCCESSFUL;
                notifyListeners(state);
            }
        }
    };

    public PurchaseStatusController(Context context) {
        super(context);
    }

    /**
     * Plays the purchase of the selected packet in a connection state; a result state is
     * dismissed.
     */
    @Override
    public void onActionClicked(boolean packetSelected, String packetId) {
        if (isConnectionState()) {
            if (packetSelected) {
                state = PurchaseState.PURCHASE_CONFIRMING;
                notifyListeners(state);
                handler.removeCallbacks(successRunnable);
                handler.postDelayed(successRunnable, CONFIRM_DELAY_MS);
            }
        } else if (isSuccessful() || isUnsuccessful()) {
            dismissPurchase();
        }
    }
}
