package com.veldetia.smpl.dialog;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.veldetia.smpl.interaction.AppPermissionMonitor;

import lk.digimore.fwd.smpl.R;

/**
 * Asks for usage access, which the packet drawer needs to show up over other apps. The allow
 * button opens the system setting; either button closes the screen.
 */
public class UsageAccessActivity extends AppCompatActivity {

    /**
     * True while this app has no usage access (from API 21, where the setting exists).
     */
    public static boolean shouldPrompt(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !AppPermissionMonitor.getInstance(context).isOpAllowed(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_permission);

        ((TextView) findViewById(R.id.text_view_activity_special_permission_title)).setText(R.string.text_usage_access_title);
        ((TextView) findViewById(R.id.text_view_activity_special_permission_body)).setText(R.string.text_usage_access_body);

        findViewById(R.id.button_activity_special_permission_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                finish();
            }
        });
        findViewById(R.id.button_activity_special_permission_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
