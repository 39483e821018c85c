/*
 * Shows a no-SIM alert, using the same pattern as the invalid-SIM dialog: a static visibility
 * check, a preference flag and a button that stores it. Detection has two paths. On API 22 and
 * later an empty list of active subscriptions counts as no SIM. On older versions the
 * TelephonyManager SIM state is used instead. The flag is written only for registered users, and
 * it suppresses the dialog only while the user stays registered.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.support.TelephonyHelper;

import lk.digimore.fwd.smpl.R;

public final class NoSimDialogFragment extends BaseDialogFragment {

    private static final String PREF_KEY_NO_SIM_REG = "com.veldetia.smpl.dialog.NoSimDialogFragment.PREF_KEY_NO_SIM_REG";


    /**
     * Decides whether the dialog is needed: the stored flag and the registration state are read
     * before the SIM hardware is checked.
     */
    public static boolean shouldShow(Context context) {
        final boolean isNoSimFlagSet = getPrefs(context).getBoolean(PREF_KEY_NO_SIM_REG, false);
        final boolean isUserRegistered = AccountManager.getInstance(context).isRegistered();

        // Skips the dialog only when the flag is set and the user is still registered. Either one
        // alone does not suppress it.
        if (isNoSimFlagSet && isUserRegistered) {
            return false;
        }

        final SimManager simManager = SimManager.getInstance(context);
        // From API 22 on, subscription info decides the result, and the SIM state branch below is
        // never reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // no active subscription means no SIM
            return TelephonyHelper.getActiveSubscriptions(simManager.context).isEmpty();
        }
        final TelephonyManager telephonyManager = (TelephonyManager) simManager.context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // -1 stands in when the telephony service is missing. Because -1 equals neither ABSENT nor
        // UNKNOWN, a missing service gives false, so no dialog.
        final int simState = telephonyManager != null ? telephonyManager.getSimState() : -1;
        return simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN;
    }

    private static SharedPreferences getPrefs(Context context) {
        final Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(appContext.getPackageName() + ".NoSimDialogFragment", Context.MODE_PRIVATE);
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.NoSimDialogFragment.TAG";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setTitle(R.string.dialog_default_title_sim)
                .setMessage(R.string.dialog_no_sim_body);
        // The only button is the negative one. It stores the flag when the user is registered and
        // then closes the dialog.
        builder.setNegativeButton(R.string.dialog_no_sim_button_pos, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    final AccountManager accountManager = AccountManager.getInstance(activity);
                    if (accountManager.isRegistered()) {
                        // remember decision
                        final SharedPreferences prefs = getPrefs(activity);
                        if (!prefs.getBoolean(PREF_KEY_NO_SIM_REG, false)) {
                            final SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(PREF_KEY_NO_SIM_REG, true);
                            edit.apply();
                        }
                    }
                }
                dismiss();
            }
        });

        return prepareDialog(builder.create());
    }

}
