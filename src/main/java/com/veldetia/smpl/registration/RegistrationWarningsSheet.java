/*
 * Builds a bottom sheet of two status rows in code and keeps them in step with the phone's state.
 * hasWarnings gives callers a static check for whether any need is unmet, and show either opens
 * the sheet or, if it is already added, refreshes it. onCreateView creates the connection row,
 * with a button to the wireless settings, and the SIM row, then fills their states through
 * updateWarnings. The two row fields are null until the view exists, so refreshes through
 * updateShownSheet or show before that do nothing.
 */
package com.veldetia.smpl.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veldetia.smpl.support.NetworkUtils;

import lk.digimore.fwd.smpl.R;

/**
 * Bottom sheet listing what the registration needs from the phone: a data connection and a ready
 * SIM card. Each row shows whether its need is met.
 */
public class RegistrationWarningsSheet extends BottomSheetDialogFragment {

    private WarningBottomSheetView connectionView;
    private WarningBottomSheetView simView;

    /**
     * True when the phone lacks something the registration needs.
     */
    public static boolean hasWarnings(Context context) {
        // Both needs must hold for no warning; when offline the SIM state is not queried at all.
        return !NetworkUtils.isConnected(context) || !isSimReady(context);
    }

    /**
     * Brings the sheet shown under the tag, if any, up to date.
     */
    public static void updateShownSheet(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        // The instanceof test is also false for null, so a missing fragment or one of another type
        // is left alone.
        if (fragment instanceof RegistrationWarningsSheet) {
            ((RegistrationWarningsSheet) fragment).updateWarnings();
        }
    }

    private static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not ready, as does every SIM state other than
        // READY, such as absent or locked.
        return telephonyManager != null
                && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * A sheet already shown is only brought up to date.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing an added fragment again would commit a second add of the same instance.
        if (isAdded()) {
            updateWarnings();
        } else {
            super.show(manager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        connectionView = new WarningBottomSheetView(context);
        connectionView.setBody(R.string.text_registration_warning_connection);
        connectionView.buttonShown = true;
        connectionView.buttonView.setText(R.string.action_settings);
        connectionView.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        layout.addView(connectionView);

        simView = new WarningBottomSheetView(context);
        simView.setBody(R.string.text_registration_warning_sim);
        layout.addView(simView);

        updateWarnings();
        return layout;
    }

    final void updateWarnings() {
        Context context = getContext();
        if (context == null || connectionView == null) {
            return;
        }
        connectionView.setComplete(NetworkUtils.isConnected(context));
        simView.setComplete(isSimReady(context));
    }
}
