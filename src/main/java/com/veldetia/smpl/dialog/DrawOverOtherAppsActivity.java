package com.veldetia.smpl.dialog;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.veldetia.smpl.interaction.AppPermissionMonitor;

import lk.digimore.fwd.smpl.R;

/**
 * Asks for the permission to draw over other apps, which the packet drawer needs. The allow
 * button opens this app's overlay setting; either button closes the screen.
 */
public class DrawOverOtherAppsActivity extends AppCompatActivity {

    /**
     * True while this app may not draw over other apps (from API 23, where the user grants it).
     */
    public static boolean shouldPrompt(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !AppPermissionMonitor.getInstance(context).isOpAllowed(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, context.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_permission);

        ((TextView) findViewById(R.id.text_view_activity_special_permission_title)).setText(R.string.text_draw_over_other_apps_title);
        ((TextView) findViewById(R.id.text_view_activity_special_permission_body)).setText(R.string.text_draw_over_other_apps_body);

        findViewById(R.id.button_activity_special_permission_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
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
