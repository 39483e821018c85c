/*
 * Shows the registration welcome screen: the body text opens the terms approval screen, and the
 * button opens the SIM order screen and posts an analytics event. Terms are prefetched on
 * creation, and on every start two one-shot flags decide whether a notice about an earlier
 * unregistration slides in. The activity listens on the EventBus from onCreate to onDestroy and
 * finishes when the registration flow completes or is interrupted.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetia.smpl.data.TermsCache;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.OneShotFlags;
import com.veldetia.smpl.support.HtmlTextUtil;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The welcome screen of the registration, linking to the terms and conditions and to the SIM order screen.
 */
public class IntroActivity extends AppCompatActivity {

    /**
     * Loaded on the first notice and reused on later starts.
     */
    private Animation appearAnimation;
    private RelativeLayout notificationLayout;
    private TextView notificationMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_intro);

        notificationLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_intro_notification);
        notificationMsg = (TextView) findViewById(R.id.text_view_activity_registration_intro_notification_msg);

        TextView textView = (TextView) findViewById(R.id.text_view_activity_registration_intro_body);
        String confirmedPrivacy = getString(R.string.registration_intro_body);
        String separator = getString(R.string.registration_intro_body_sep);
        // The body joins the privacy text, a separator and the terms text, rendered as HTML; a
        // click anywhere on the view opens the terms approval screen.
        String linkToConditions = confirmedPrivacy + separator + getString(R.string.registration_intro_body_tec);
        textView.setText(HtmlTextUtil.toSpanned(linkToConditions));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, TermsConditionsApprovalActivity.class));
            }
        });

        final Button button = (Button) findViewById(R.id.text_view_activity_registration_intro_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, OrderSimActivity.class));
                EventBus.getDefault().post(new Analytics.AnalyticsEvent(
                        Analytics.AnalyticsEvent.ScreenEventType.WELCOME_CHECK));
            }
        });

        TermsCache.prefetch(this);
        TermsCache.prefetch(this);

        // Guarded so the activity is never registered twice; unregistered in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        EventBus.getDefault().post(new Analytics.AnalyticsEvent(
                Analytics.AnalyticsEvent.ScreenEventType.WELCOME_SCREEN));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Show a notice if the user or the client was unregistered.
        boolean wasUnregistered = OneShotFlags.consumeFlag(this,
                "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG");
        // Both flags are consumed on every start, because each call is made before either result
        // is tested.
        boolean wasUnregisteredClient = OneShotFlags.consumeFlag(this,
                "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG_CLIENT");
        if (wasUnregistered || wasUnregisteredClient) {
            // When both flags are set, the user-unregistered message is shown.
            int resId = wasUnregistered ? R.string.registration_intro_notification_unreg :
                    R.string.registration_intro_notification_unreg_client;
            notificationMsg.setText(resId);

            if (appearAnimation == null) {
                appearAnimation = AnimationUtils.loadAnimation(this, R.anim.appear_downward);
                // Delays the start of the slide-in by 400 ms.
                appearAnimation.setStartOffset(400);
            }

            // The layout is made visible before the animation runs on it.
            notificationLayout.setVisibility(View.VISIBLE);
            notificationLayout.startAnimation(appearAnimation);
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Finishes this screen when the registration flow is interrupted or completed.
     *
     * @param event Message passed by the EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionEvent event) {
        // Other action types fall through the switch and leave the screen open.
        switch ((ActionEvent.ActionType) event.type) {
            case REGISTRATION_FLOW_COMPLETED:
            case REGISTRATION_FLOW_INTERRUPTED:
                finish();
                break;
        }
    }

}
