/*
 * A bottom drawer dialog for buying packets. It wires a PacketDrawerView to one PurchaseController
 * shared by every instance. Drawer callbacks become EventBus posts: a sticky purchase request, an
 * analytics event, or a dismissal routed through PurchaseDialogManager. The controller's state
 * picks the entry animation (slide up or none) and the exit animation (slide down or none). After
 * a dismissed exit with a packet-deleted or packet-not-available error, a DATA_REQ action is
 * queued.
 */
package com.veldetia.smpl.dialog;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.PurchaseRequestEvent;
import com.veldetia.smpl.event.QuickBuyEvent;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.jobs.PurchaseDialogManager;
import com.veldetia.smpl.layout.PacketDrawerView;
import com.veldetia.smpl.layout.PurchaseController;

import org.greenrobot.eventbus.EventBus;

import lk.digimore.fwd.smpl.R;

public final class PurchasePacketsDialog extends BaseDrawerDialog {



    // Fields =========================================================================================================
    private final Context context;

    private Animation appearAnimation;
    private Animation noAnimation;
    private Animation disappearAnimation;

    /**
     * Static, so state survives from one dialog instance to the next. It is built once, with the
     * context of the first dialog created.
     */
    private static PurchaseController controller;

    private PacketDrawerView drawerView;



    // Constructors ===================================================================================================

    public PurchasePacketsDialog(final Context context) {
        super(context);
        this.context = context;

        // shared controller
        if (controller == null) {
            controller = new PurchaseController(context);
        }

        drawerView = (PacketDrawerView) findViewById(R.id.packet_drawer_view_dialog_purchase_packets);

        // View init:
        drawerView.setController(controller);

        // purchase logic
        drawerView.setOnStateListener(new PacketDrawerView.OnStateListener() {
            @Override
            public void onPurchaseClicked() {
                // The event is sticky, so a subscriber that registers later still receives the
                // latest purchase request.
                EventBus.getDefault().postSticky(new PurchaseRequestEvent(PurchaseRequestEvent.PurchaseSource.PURCHASE_REQUEST_FROM_DRAWER));
            }

            @Override
            public void onDrawerShown() {
            }

            @Override
            public void onPurchaseResultShown() {
                // send analytics event
                EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.DRAWER_PURCHASE));
            }

            @Override
            public void onDismissed() {
                dismissAndNotify();
            }
        });
        drawerView.setOutsideOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndNotify();
            }
        });

        drawerView.setTopUpEnabled(true);

        // animation init
        appearAnimation = AnimationUtils.loadAnimation(context, R.anim.appear_upward);
        // The drawer is disabled while it slides in, so input is ignored until the animation ends.
        appearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                drawerView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                drawerView.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        noAnimation = AnimationUtils.loadAnimation(context, R.anim.do_nothing);
        disappearAnimation = AnimationUtils.loadAnimation(context, R.anim.disappear_downward);

        // start over after a dismissed state, otherwise keep the current one
        if (controller.isDismissed()) {
            controller.resetState();
        } else {
            controller.notifyCurrentState();
        }
    }

    /**
     * Resets the shared controller if one has been created. It has no effect before the first
     * dialog is built.
     */
    public static void refreshController() {
        if (controller != null) {
            controller.resetState();
        }
    }

    // =================================================================================================================

    /**
     * Saves view state.
     */
    @Override
    public void saveState() {
        drawerView.saveState();
    }

    @Override
    public void detach() {
        // Sets drawerView to null, so saveState and the animation methods must not be called after
        // detach.
        drawerView.detach();
        drawerView = null;
    }

    @Override
    protected int getLayout() {
        return R.layout.dialog_purchase;
    }

    @Override
    public void startEntryAnimation() {
        Animation animation;
        // The slide-up animation plays only in the connection state. Otherwise the do-nothing
        // animation is used.
        if (controller.isConnectionState()) {
            animation = appearAnimation;
        } else {
            animation = noAnimation;
        }
        drawerView.startAnimation(animation);
    }

    @Override
    public void startExitAnimation(final Animation.AnimationListener listener) {

        // The chosen animation gets a new listener each time, which replaces any listener set on
        // that shared object before.
        Animation animation;
        if (controller.isDismissed()) {
            animation = disappearAnimation;
        } else {
            animation = noAnimation;
        }

        // wrap listener
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onAnimationEnd(animation);
                // The controller state is checked again after the caller's listener has run. The
                // errors are matched by comparing errorKey with the current text of two error
                // strings.
                if (controller.isDismissed()) {
                    // errors that need a data refresh
                    if
                        (
                            context.getString(R.string.err_packet_deleted).equals(controller.errorKey)
                            || context.getString(R.string.err_packet_not_available).equals(controller.errorKey)
                        ) {
                        // issue data_req
                        PurchaseDialogManager.getInstance(context).enqueue(new ActionEvent(ActionEvent.ActionType.DATA_REQ), true);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat(animation);
            }
        });
        drawerView.startAnimation(animation);

    }

    /**
     * Back does nothing while the controller is confirming. Otherwise it closes the dialog in the
     * same way as an outside tap or a drawer dismissal.
     */
    @Override
    protected void handleBack() {
        // close unless confirming
        if (!controller.isConfirming()) {
            dismissAndNotify();
        }
    }

    // internal methods to finish

    private void dismissAndNotify() {
        // Closes the dialog through the manager that owns it, then announces the quick-buy
        // dismissal.
        PurchaseDialogManager.getInstance(context).dismissCurrent();
        EventBus.getDefault().post(new QuickBuyEvent(QuickBuyEvent.QuickBuyAction.QUICK_BUY_DISMISSED));
    }

    
}
