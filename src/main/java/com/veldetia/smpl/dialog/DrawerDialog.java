package com.veldetia.smpl.dialog;

import android.content.Context;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * A drawer shown as an overlay window over other apps; PurchaseDialogManager adds it to and
 * removes it from the window manager.
 */
public abstract class DrawerDialog extends FrameLayout {

    public DrawerDialog(final Context context) {
        super(context);
    }

    public abstract WindowManager.LayoutParams getWindowLayoutParams();

    public abstract void startEntryAnimation();

    public abstract void startExitAnimation(Animation.AnimationListener listener);

    public abstract void show();

    public abstract void dismiss();
}
