/*
 * Takes a voucher code, queues a TYPE_TOP_UP job through ClientNetworkJob and waits on EventBus
 * for an ActionEvent with the outcome. The activity is subscribed only between onStart and onStop,
 * and it posts its enter and leave analytics events at those same points. A success sets the
 * result and closes the screen, while a failure shows a message and lets the user try again.
 */
package com.veldetia.smpl.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.support.MetaInfoHelper;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Tops the account up with a voucher code. Started for a result by MainActivity, it always hands
 * back the balance from before the top-up, so the main screen can show the loaded amount.
 */
public class TopUpActivity extends AppCompatActivity {

    private EditText codeInput;
    private Button topUpButton;
    private TextView msgText;

    private float balanceBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_top_up_toolbar);
        toolbar.setTitle(R.string.action_top_up);
        setSupportActionBar(toolbar);

        // Read once here, before any job is queued, so the value handed back is the balance when
        // the screen opened: for 5.0 the extra holds 5.0 whether the result is OK or canceled.
        balanceBefore = AccountManager.getInstance(this).balance;
        // Leaving without a successful top-up reports a cancel with the same balance.
        setResult(RESULT_CANCELED, resultData());

        msgText = (TextView) findViewById(R.id.text_view_activity_top_up_msg);
        codeInput = (EditText) findViewById(R.id.edit_text_activity_top_up_code);
        topUpButton = (Button) findViewById(R.id.button_activity_top_up_button);
        topUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = codeInput.getText().toString().trim();
                // A blank or whitespace-only code queues nothing.
                if (code.isEmpty()) return;

                // The button stays disabled while the request is out, so repeated taps cannot
                // queue more top-ups; only TOP_UP_FAILED enables it again.
                topUpButton.setEnabled(false);
                msgText.setText(R.string.text_top_up_body);
                // The payload is non-null, so ClientNetworkJob submits the job even if this type
                // is still marked as started.
                ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TOP_UP",
                        new InteractionModels.PacketMeta(code, MetaInfoHelper.getInstance(TopUpActivity.this).buildMetaInfo()));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) { EventBus.getDefault().register(this); }
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_TOP_UP_IN));
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_TOP_UP_OUT));
        if (EventBus.getDefault().isRegistered(this)) { EventBus.getDefault().unregister(this); }
        super.onStop();
    }

    /**
     * MAIN delivery lets the handler change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ActionEvent actionEvent) {
        switch ((ActionEvent.ActionType) actionEvent.type) {
            case TOP_UP_SUCCESS:
                setResult(RESULT_OK, resultData());
                finish();
                break;

            case TOP_UP_FAILED:
                msgText.setText(R.string.text_top_up_failed);
                topUpButton.setEnabled(true);
                break;
        }
    }

    private Intent resultData() {
        return new Intent().putExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", balanceBefore);
    }

}
