/*
 * Asks the user to upgrade the app when the last packet received reports an outdated client.
 * isOldClient matches the packet type against the resource entry name of the old-client error
 * string. The positive button opens the app's store page, first with a market URI and then with a
 * web URL if starting the first one throws. The neutral button sends an unregistered user to the
 * home screen.
 */
package com.veldetia.smpl.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.support.NavigationHelper;

import lk.digimore.fwd.smpl.R;

public final class UpgradeDialogFragment extends BaseDialogFragment {


    // Getters ========================================================================================================

    @Override
    public String getDialogTag() {
        return "com.veldetia.smpl.dialog.UpgradeDialogFragment.TAG";
    }


    
    // Logic ==========================================================================================================

    public static boolean isOldClient(Context context) {
        // Takes the resource entry name, meaning the identifier err_old_client, not the displayed
        // text, because packet types are compared by that key.
        final String oldClientPacketType = context.getApplicationContext().getResources().getResourceEntryName(R.string.err_old_client);
        final PacketManager packetManager = PacketManager.getInstance(context);
        final String lastPacketType = packetManager.lastPacketType;
        // lastPacketType must not be null, because equals is called on it.
        final boolean isOldClientError = lastPacketType.equals(oldClientPacketType);
        return isOldClientError;
    }



    // Override =======================================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder
                .setTitle(R.string.dialog_default_title)
                .setMessage(R.string.err_old_client)
                .setPositiveButton(R.string.dialog_upgrade_button_pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            // Opened in a new task so the store page does not become part of this
                            // app's activity stack.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            final String packageName = activity.getApplicationContext().getPackageName();
                            String url = "market://details?id=" + packageName;
                            intent.setData(Uri.parse(url));
                            // If no activity handles the market URI, the same intent gets the web
                            // URL instead. If that start also fails, the exception is not caught.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                // no market on phone: open default browser
                                url = "http://play.google.com/store/apps/details?id=" + packageName;
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_default_button_neu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            final AccountManager accountManager = AccountManager.getInstance(activity);
                            // Only unregistered users are sent home. Registered users simply have
                            // the dialog closed.
                            if (!accountManager.isRegistered()) {
                                NavigationHelper.goHome(activity);
                            }
                        }
                        dismiss();
                    }
                });

        return builder.create();
    }

}
