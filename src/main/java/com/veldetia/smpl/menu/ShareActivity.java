/*
 * Shows the user's share code with an invite action and a button that opens the redeem screen. The
 * code comes from AccountManager; while it holds the unset sentinel the view is blanked and a
 * fetch job is queued, and a later SHARE_CODE_SUCCESS event fills it in. The EventBus registration
 * spans onCreate to onDestroy, so that event still arrives while the screen is stopped. The body
 * text includes a formatted duration from the database when one is stored.
 */
package com.veldetia.smpl.menu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.registration.ShareRedeemActivity;
import com.veldetia.smpl.support.PeriodUtils;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareActivity extends AppCompatActivity {

    private TextView bodyView;
    private TextView shareCodeView;
    private Button inviteButton;
    private Button redeemButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        //Draw system bar backgrounds (api21+ only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_share_toolbar);
        toolbar.setTitle(R.string.action_share);
        setSupportActionBar(toolbar);

        // Guarded because registering the same subscriber twice throws.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        shareCodeView = (TextView) findViewById(R.id.text_view_activity_share_code);
        final String shareCode_str = AccountManager.getInstance(this).shareCode;
        // Any value other than the sentinel is shown as is. The sentinel leaves the view empty
        // until the fetch reports success.
        if (!"com.veldetia,smpl.interaction.Account.UNSET".equals(shareCode_str)) {
            shareCodeView.setText(shareCode_str);
        } else {
            shareCodeView.setText("");
            ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_GET_SHARE_CODE", null);
        }

        inviteButton = (Button) findViewById(R.id.button_activity_share_button_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_share_invite_title));
                    // Read from the view, not AccountManager, so a tap before the fetch completes
                    // sends an empty code in both the link and the message.
                    final String shareCode = shareCodeView.getText().toString();
                    // For code AB12 the link ends in /share/AB12 under the domain from resources.
                    final String link = "https://" + getResources().getString(R.string.link_intercept_domain) + "/share/" + shareCode;
                    final String message;
                    // The format arguments are the link and then the code, in that order.
                    message = getString(R.string.text_share_invite_msg_without_duration, link, shareCode);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.text_share_invite_chooser_title)));
                    // Posted only after the chooser starts; any exception skips it and shows a
                    // short toast instead.
                    EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.SHARE_INVITE_CLICKED));
                } catch (Exception e) {
                    Toast.makeText(ShareActivity.this,  getString(R.string.text_share_invite_failure_msg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        redeemButton = (Button) findViewById(R.id.button_activity_share_button_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(ShareActivity.this, ShareRedeemActivity.class));
            }
        });

        bodyView = (TextView) findViewById(R.id.text_view_activity_share_body);

        final PacketManager packetManager = PacketManager.getInstance(this);
        DatabaseHelper.getInstance(packetManager.context);
        final String period = DatabaseHelper.getDuration();
        final String duration_str;
        // A null duration, or "empty" in any letter case, selects the sentinel, which picks the
        // body text without a duration.
        if (period != null && !period.equalsIgnoreCase("empty")) {
            duration_str = PeriodUtils.formatDuration(packetManager.context, period);
        } else {
            duration_str = "com.veldetia.smpl.interation.PacketManager.UNAVAILABLE";
        }

        bodyView.setText(duration_str.equals("com.veldetia.smpl.interation.PacketManager.UNAVAILABLE") ?
               getString(R.string.text_share_body_without_duration):
              getString(R.string.text_share_body_with_duration, duration_str));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_SHARE_IN));
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_SHARE_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ActionEvent event) {
        // Re-reads the code from AccountManager rather than the event, and keeps the current text
        // if it is still the sentinel.
        if (ActionEvent.ActionType.SHARE_CODE_SUCCESS.equals(event.type)) {
            final String shareCode = AccountManager.getInstance(this).shareCode;
            if (!"com.veldetia,smpl.interaction.Account.UNSET".equals(shareCode)) {
                shareCodeView.setText(shareCode);
            }
        }
    }
}
