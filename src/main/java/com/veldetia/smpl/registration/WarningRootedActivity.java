package com.veldetia.smpl.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lk.digimore.fwd.smpl.R;

/**
 * Tells the user that the registration cannot go on on a rooted device. It is the old-client
 * warning screen with its own message, and its button only closes it.
 */
public class WarningRootedActivity extends WarningOldClientActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView messageView = (TextView) findViewById(
                R.id.text_view_activity_registration_warning_ineligible_body);
        messageView.setText(R.string.text_registration_warning_rooted_body);

        Button button = (Button) findViewById(
                R.id.button_activity_registration_warning_ineligible_button);
        button.setText(R.string.text_registration_warning_ineligible_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
