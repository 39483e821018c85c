package com.veldetia.smpl.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.support.NavigationHelper;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Tells the user that the server refused this outdated version of the app, and leads to its
 * store page for the update.
 */
public class WarningOldClientActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_warning_ineligible);

        TextView messageView = (TextView) findViewById(
                R.id.text_view_activity_registration_warning_ineligible_body);
        messageView.setText(R.string.err_old_client);

        Button button = (Button) findViewById(
                R.id.button_activity_registration_warning_ineligible_button);
        button.setText(R.string.dialog_upgrade_button_pos);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (Exception e) {
                    // no store app on the phone: open its page in the browser
                    NavigationHelper.openUrlInBrowser(WarningOldClientActivity.this,
                            "https://play.google.com/store/apps/details?id=" + packageName);
                }
            }
        });

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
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
        switch ((ActionEvent.ActionType) event.type) {
            case REGISTRATION_FLOW_COMPLETED:
            case REGISTRATION_FLOW_INTERRUPTED:
                finish();
                break;
        }
    }
}
