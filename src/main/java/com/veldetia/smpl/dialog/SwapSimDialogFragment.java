/*
 * Warns that the SIM has changed. A static check reads two preference flags and the SIM manager's
 * match state. The content depends on whether the user is registered and a non-empty ICC ID is
 * known. In that case the positive button queues an unregister network job and the negative button
 * stores a flag that hides the dialog. Otherwise the user's phone number is put into the title and
 * body, and the single button stores a second flag. resetSwapFlags clears both flags, but only on
 * APIs below 22.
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

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.net.ClientNetworkJob;

import lk.digimore.fwd.smpl.R;

public final class SwapSimDialogFragment extends BaseDialogFragment {

    // Constants ======================================================================================================

    private static final String PREF_KEY_SWAP_SIM = "com.veldetia.smpl.dialog.SwapSimDialogFragment.PREF_KEY_SWAP_SIM";
    /**
     * Set by the button in the variant without SIM info. Either this flag or the other one stops
     * shouldShow from returning true.
     */
    private static final String PREF_KEY_SWAP_SIM_NO_SIM_INFO = "com.veldetia.smpl.dialog.SwapSimDialogFragment.PREF_KEY_SWAP_SIM_NO_SIM_INFO";



    // Getters ========================================================================================================

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.SwapSimDialogFragment.TAG";
    }



    // Logic ==========================================================================================================

    public static boolean shouldShow(Context context) {
        // True only when neither flag is set and the SIM manager reports that the current SIM does
        // not match.
        final boolean isSwapSimFlagSet = readFlag(context, PREF_KEY_SWAP_SIM);
        final boolean isNoSimInfoFlagSet = readFlag(context, PREF_KEY_SWAP_SIM_NO_SIM_INFO);

        return !isSwapSimFlagSet && !isNoSimInfoFlagSet && !SimManager.getInstance(context).simMatched.get();
    }

    public static void resetSwapFlags(Context context) {
        // Below API 22 both flags are cleared, so the dialog can show again. On API 22 and later
        // the flags stay as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            final SharedPreferences prefs = getPrefs(context);
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(PREF_KEY_SWAP_SIM, false);
            edit.putBoolean(PREF_KEY_SWAP_SIM_NO_SIM_INFO, false);
            edit.apply();
        }
    }



    // Shared prefs ===================================================================================================

    private static boolean readFlag(Context context, String flagName) {
        return getPrefs(context).getBoolean(flagName, false);
    }

    private static SharedPreferences getPrefs(Context context) {
        final Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(appContext.getPackageName() + ".SwapSimDialogFragment", Context.MODE_PRIVATE);
    }



    // Override =======================================================================================================

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        final SimManager simManager = SimManager.getInstance(getActivity());
        final AccountManager accountManager = AccountManager.getInstance(simManager.context);
        // Registration plus a non-empty ICC ID selects the full swap dialog. Any other case uses
        // the variant built around the phone number.
        if (accountManager.isRegistered() && !"".equals(simManager.iccId)) {
            builder.setTitle(R.string.dialog_default_title_sim)
                    .setMessage(R.string.dialog_swap_sim_body);
            builder.setPositiveButton(R.string.dialog_swap_sim_button_pos, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Queues the unregister job by its type string with no extra data. No flag is
                    // stored, so this path does not stop the dialog from returning.
                    ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT", null);
                    dismiss();
                }
            });
            builder.setNegativeButton(R.string.dialog_swap_sim_button_neg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // remember not to pop up this dialog anymore
                        final SharedPreferences prefs = getPrefs(activity);
                        // Writes only if the flag is not set yet.
                        if (!prefs.getBoolean(PREF_KEY_SWAP_SIM, false)) {
                            final SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(PREF_KEY_SWAP_SIM, true);
                            edit.apply();
                        }
                    }
                    dismiss();
                }
            });

        } else {
            // The phone number fills the format argument of both the title and the body string.
            final String phoneNumber = AccountManager.getInstance(getActivity()).phoneNumber;
            final String title = getResources().getString(R.string.dialog_swap_sim_title_no_sim_info, phoneNumber);
            final String body = getResources().getString(R.string.dialog_swap_sim_body_no_sim_info, phoneNumber);
            builder.setTitle(title)
                    .setMessage(body);
            builder.setPositiveButton(R.string.dialog_swap_sim_button_pos_no_sim_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without an attached activity nothing is stored, but the dialog is still
                    // dismissed.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        final SharedPreferences prefs = getPrefs(activity);
                        // remember decision not to show it again
                        if (!prefs.getBoolean(PREF_KEY_SWAP_SIM_NO_SIM_INFO, false)) {
                            final SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean(PREF_KEY_SWAP_SIM_NO_SIM_INFO, true);
                            edit.apply();
                        }
                    }
                    dismiss();
                }
            });
        }

        return prepareDialog(builder.create());
    }

}
