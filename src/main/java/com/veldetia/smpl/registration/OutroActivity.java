package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.TransitionManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.support.ScreenSizeUtil;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Final screen of the registration flow with a continue button and a referrer button leading to
 * the {@link ShareRedeemActivity}.
 */
public class OutroActivity extends AppCompatActivity {

    /**
     * Request code for the sub activity of the {@link ShareRedeemActivity}.
     */
    private static final int SUBACTIVITY_SHARE_REDEEM = 3001;
    /**
     * The top level container view.
     */
    private RelativeLayout outerLayout;
    /**
     * Container for the buttons on the screen.
     */
    private RelativeLayout bottomPanel;
    /**
     * Confirmation button to finalize the registration or open the showcase.
     */
    private Button primaryButton;
    /**
     * Button to go to the {@link ShareRedeemActivity} to check the referrer code.
     */
    private Button referrerButton;
    /**
     * Handler for delayed actions.
     */
    private Handler handler;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Inflates the layout first, because every findViewById below needs it in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_outro);

        // Created on the main thread, so the delayed reveal below runs on the UI thread.
        handler = new Handler();

        outerLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_outro_outer);

        Toolbar toolbar = (Toolbar) findViewById(
                R.id.toolbar_activity_registration_outro_toolbar);
        // On small screens the toolbar is dropped to leave room for the content and the bottom
        // panel.
        if (ScreenSizeUtil.isSmallScreen(this)) {
            toolbar.setVisibility(View.GONE);
        }

        bottomPanel = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_outro_bottom_panel);
        primaryButton = (Button) findViewById(
                R.id.button_activity_registration_outro_primary);
        primaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // A restricted account finishes registration here; any other account goes on to
                // the showcase instead.
                if (AccountManager.getInstance(OutroActivity.this).isRestricted()) {
                    RegistrationManager.getInstance(OutroActivity.this).complete();
                } else {
                    startActivity(new Intent(OutroActivity.this, ShowcaseActivity.class));
                }
                // The check event is posted on every click, whichever branch was taken.
                EventBus.getDefault().post(
                        new Analytics.AnalyticsEvent(
                                Analytics.AnalyticsEvent.ScreenEventType.REGISTRATION_DONE_CHECK));
            }
        });

        referrerButton = (Button) findViewById(
                R.id.button_activity_registration_outro_referrer);
        referrerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The result comes back in onActivityResult under this request code and switches
                // the button to its success state.
                startActivityForResult(new Intent(OutroActivity.this, ShareRedeemActivity.class),
                        SUBACTIVITY_SHARE_REDEEM);
                overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
            }
        });

        // the referrer button is only offered when the account is not restricted
        if (!AccountManager.getInstance(this).isRestricted()) {
            referrerButton.setVisibility(View.VISIBLE);
            // A referrer code on the registration manager shows the success state right away,
            // for example after the activity is recreated.
            if (!RegistrationManager.getInstance(this).referrerCode.isEmpty()) {
                showReferrerSuccess();
            }
        }

        // reveal the bottom panel with a transition after a delay
        handler.postDelayed(new Runnable() {

            @Override public void run() {
                // Must be called before the visibility change so the transition animates the panel
                // as it appears.
                TransitionManager.beginDelayedTransition(outerLayout);
                bottomPanel.setVisibility(View.VISIBLE);
            }
        }, 1500L);

        // The check avoids a second registration, which EventBus would reject with an exception.
        if (!EventBus.getDefault().isRegistered(OutroActivity.this)) {
            EventBus.getDefault().register(OutroActivity.this);
        }
        EventBus.getDefault().post(
                new Analytics.AnalyticsEvent(
                        Analytics.AnalyticsEvent.ScreenEventType.REGISTRATION_DONE_SCREEN));
    }

    @Override
    protected void onDestroy() {
        // Unregisters on destroy so the bus keeps no reference to a finished activity.
        if (EventBus.getDefault().isRegistered(OutroActivity.this)) {
            EventBus.getDefault().unregister(OutroActivity.this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Only a RESULT_OK from the share redeem screen changes the button; cancelling leaves it
        // as it was.
        if (requestCode == SUBACTIVITY_SHARE_REDEEM) {
            if (resultCode == RESULT_OK) {
                showReferrerSuccess();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives {@link ActionEvent.ActionType} events from the event bus.
     * @param event The event to be processed.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(final ActionEvent event) {
        // The type is cast to ActionType; a value of any other type fails with ClassCastException.
        switch ((ActionEvent.ActionType) event.type) {
            // An interrupted or a completed flow both close this screen.
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED: {
                finish();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows the successful code redeem message.
     */
    private void showReferrerSuccess() {
        referrerButton.setText(getString(
                R.string.text_registration_number_button_referrer_success));
        // Once a code is redeemed, the button keeps showing the success text but no longer opens
        // the redeem screen.
        referrerButton.setClickable(false);
    }
}
