/*
 * Subclasses supply the layout, back handling, state saving and detaching, and this base wires
 * them in: the constructor inflates getLayout() into the view itself, dispatchKeyEvent sends back
 * to handleBack, and dismiss runs saveState and then detach.
 */
package com.veldetia.smpl.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Overlay drawer built from a layout: full screen, focusable so it gets the back key, and
 * saving its state when it is dismissed.
 */
public abstract class BaseDrawerDialog extends DrawerDialog {

    public BaseDrawerDialog(final Context context) {
        super(context);
        // getLayout() is called from this constructor, so it runs before the subclass's own fields
        // are set and must not depend on them.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        setFocusableInTouchMode(true);
    }

    protected abstract int getLayout();

    protected abstract void handleBack();

    public abstract void saveState();

    public abstract void detach();

    @Override
    public WindowManager.LayoutParams getWindowLayoutParams() {
        // From API 26 apps may not use TYPE_PHONE for overlays, and TYPE_APPLICATION_OVERLAY takes
        // its place.
        final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Both the press and the release of back are consumed, so the key never reaches other
        // handlers; handleBack runs only once, on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                handleBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void show() {
        // show only changes visibility, so the view must already be in its window.
        setVisibility(VISIBLE);
    }

    @Override
    public void dismiss() {
        // saveState runs before detach, while the drawer's views are still in place.
        saveState();
        detach();
    }
}
