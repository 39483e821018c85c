/*
 * Shows an informational roaming alert with a title and a body and no buttons. A static check
 * decides whether the app should present it.
 */
package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.veldetia.smpl.support.NetworkUtils;

import lk.digimore.fwd.smpl.R;

public final class RoamingDialogFragment extends BaseDialogFragment {


    // Getters ========================================================================================================

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.RoamingDialogFragment.TAG";
    }



    // Logic ==========================================================================================================

    public static boolean shouldShow(Context context) {
        // True when NetworkUtils reports that roaming is not supported.
        return !NetworkUtils.isRoamingSupported(context);
    }

    // Override =======================================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setTitle(R.string.dialog_roaming_title).setMessage(R.string.dialog_roaming_body);

        return prepareDialog(builder.create());
    }

}
