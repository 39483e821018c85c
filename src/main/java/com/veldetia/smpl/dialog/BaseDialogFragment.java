package com.veldetia.smpl.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs. Each names the tag it is shown under, so DialogHelper can tell
 * whether it is already on screen.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract String getDialogTag();

    /**
     * A touch outside does not close the dialog; it goes away through its buttons or back.
     */
    protected Dialog prepareDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
