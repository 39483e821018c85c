/*
 * Checks the order of the main screen's dialogs for a user whose registration info is already
 * stored. The no-SIM dialog shows first. Once its negative button is tapped, a newly built main
 * screen shows the invalid-SIM dialog instead. resumedMain builds and resumes a MainActivity,
 * drains the main looper and returns its fragment manager. Dialogs are then looked up by their tag
 * strings.
 */
package com.veldetia.smpl.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.pojo.RegInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainDialogTest {

    /**
     * Tag strings under which the two dialog fragments are added and looked up.
     */
    private static final String NO_SIM = "com.veldetia.smpl.dialog.NoSimDialogFragment.TAG";
    private static final String INVALID_SIM = "com.veldetia.smpl.dialog.InvalidSimDialogFragment.TAG";

    private FragmentManager resumedMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining the looper lets fragment transactions posted during setup commit before
        // findFragmentByTag runs.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager();
    }

    /** A registered user without a SIM sees the no-SIM dialog until confirming it once; the next due dialog follows. */
    @Test
    public void noSimDialogShowsUntilRegisteredUserConfirms() throws Exception {
        Application app = new BackgroundApp().app;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        AccountManager account = AccountManager.getInstance(app);
        RegInfo regInfo = new RegInfo();
        // The tutorial is marked done and the info is serialised with the account's own Gson, so
        // AccountManager reads it back in its own format.
        regInfo.markTutorialDone();
        account.saveValue("regInfo", account.gson.toJson(regInfo));

        DialogFragment noSim = (DialogFragment) resumedMain().findFragmentByTag(NO_SIM);
        assertNotNull(noSim);
        ((AlertDialog) noSim.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal and whatever the click stores finish before a new screen is
        // built.
        shadowOf(Looper.getMainLooper()).idle();

        // A fresh activity instance, so the result depends on stored state rather than on the old
        // fragment manager.
        FragmentManager next = resumedMain();
        assertNull(next.findFragmentByTag(NO_SIM));
        assertNotNull(next.findFragmentByTag(INVALID_SIM));
    }
}
