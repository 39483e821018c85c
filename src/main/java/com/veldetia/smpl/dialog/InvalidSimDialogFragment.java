/*
 * Shows an alert telling the user the SIM is not valid, and lets a registered user stop it from
 * coming back. The static shouldShow check reads a flag from this fragment's own preferences file,
 * and the positive button writes that same flag. The flag is stored only when the user is
 * registered at the moment they press the button. Presenting the fragment is left to the caller,
 * which uses getDialogTag and the base class.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.SimManager;

import lk.digimore.fwd.smpl.R;

public final class InvalidSimDialogFragment extends BaseDialogFragment {

    /**
     * Preference key for the stored flag. It is set only by the positive button and is not cleared
     * anywhere in this class.
     */
    private static final String PREF_KEY_INVALID_SIM_REG = "com.veldetia.smpl.dialog.InvalidSimDialogFragment.PREF_KEY_INVALID_SIM_REG";


    /**
     * True when there is no SIM, unless the user dismissed this dialog while registered and is
     * still registered. For example, flag set, registered and no SIM gives false; flag set,
     * unregistered and no SIM gives true.
     */
    public static boolean shouldShow(Context context) {
        boolean isInvalidSimFlagSet = getPrefs(context).getBoolean(PREF_KEY_INVALID_SIM_REG, false);
        boolean isUserRegistered = AccountManager.getInstance(context).isRegistered();

        return !(isInvalidSimFlagSet && isUserRegistered) && !SimManager.getInstance(context).isSimPresent();
    }

    /**
     * Goes through the application context, so the same preferences file is used whichever
     * activity or service calls it.
     */
    private static SharedPreferences getPrefs(Context context) {
        final Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(appContext.getPackageName() + ".InvalidSimDialogFragment", Context.MODE_PRIVATE);
    }

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.InvalidSimDialogFragment.TAG";
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setTitle(R.string.dialog_default_title_sim)
                .setMessage(R.string.dialog_invalid_sim_body);
        builder.setPositiveButton(R.string.dialog_invalid_sim_button_pos, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    final AccountManager accountManager = AccountManager.getInstance(activity);
                    if (accountManager.isRegistered()) {
                        // remember decision
                        final SharedPreferences prefs = getPrefs(activity);
                        // Writes only when the flag is not set yet, so repeated presses cause no
                        // extra apply calls.
                        if (!prefs.getBoolean(PREF_KEY_INVALID_SIM_REG, false)) {
                            final SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(PREF_KEY_INVALID_SIM_REG, true);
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
