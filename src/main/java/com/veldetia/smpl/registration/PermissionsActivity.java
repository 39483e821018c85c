/*
 * Runs the permission step of registration: the button calls requestPermissionsOrContinue, which
 * either hands this activity and a lazily created listener to the PermissionManager singleton to
 * ask for missing permissions, or, once all required ones are granted, opens MainActivity for a
 * registered account or InputNumberActivity otherwise. When the manager reports its request flow
 * finished, the listener checks again: full grants loop back into the same method to navigate,
 * while persistent denials after the first loop bring up a snackbar leading to the app settings.
 * The activity stays subscribed to the EventBus from onCreate to onDestroy and closes itself when
 * the registration flow is interrupted or completed.
 */
package com.veldetia.smpl.registration;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.support.NavigationHelper;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registration step asking for the permissions. Forwards execution to the next step, which is the
 * number input, or to the main screen {@link MainActivity} if already registered.
 */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * The top level container view.
     */
    RelativeLayout outerLayout;
    /**
     * Snackbar pointing to the app settings when required permissions were denied.
     */
    Snackbar permissionSnackbar;
    /**
     * {@link PermissionManager.PermissionListener} instance to catch the permission request phase's
     * end and show the appropriate snackbar if necessary.
     */
    PermissionManager.PermissionListener permissionListener;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_permissions);

        outerLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_permissions_outer);

        Button requestButton = (Button) findViewById(
                R.id.text_view_activity_registration_permissions_button);
        requestButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Each click re-runs the full check, so a user who denied earlier can retry from
                // here.
                requestPermissionsOrContinue();
            }
        });

        // The guard avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(PermissionsActivity.this)) {
            EventBus.getDefault().register(PermissionsActivity.this);
        }
        // Posted on every creation, including recreation after a configuration change.
        EventBus.getDefault()
                .post(new Analytics.AnalyticsEvent(
                        Analytics.AnalyticsEvent.ScreenEventType.PERMISSIONS_SCREEN));
    }

    /**
     * Requests the missing permissions, or moves on to the next screen when all required ones
     * are granted.
     */
    private void requestPermissionsOrContinue() {
        // Read once and used both to decide whether optional permissions are skipped and where to
        // navigate afterwards.
        final boolean registered = AccountManager.getInstance(PermissionsActivity.this)
                .isRegistered();

        if (!PermissionManager.getInstance(PermissionsActivity.this)
                .areRequiredPermissionsGranted()) {
            // ask for the missing permissions
            if (permissionListener == null) {
                // Created only once and kept in a field, so repeated clicks reuse the same
                // listener and the contains check below can keep it from being added twice.
                permissionListener = new PermissionManager.PermissionListener() {

                    @Override
                    public void onPermissionFlowFinished(final AppCompatActivity activity) {
                        // Stays false when the activity is null or everything is granted, so the
                        // snackbar only appears in the denial branch.
                        boolean showSnackbar = false;
                        if (activity != null) {
                            // With all required permissions granted, the recursive call takes the
                            // else branch and navigates to the next screen.
                            if (PermissionManager.getInstance(activity)
                                    .areRequiredPermissionsGranted()) {
                                // all set, move on to next phase
                                requestPermissionsOrContinue();
                            } else {
                                // not all granted, check if the first request loop is done
                                PermissionManager instance = PermissionManager.getInstance(
                                        activity);
                                // show snackbar only after first loop
                                if (instance.firstLoopDone) {
                                    // for essentials only
                                    boolean mandatoryAsked = true;
                                    // For example, if one required permission still returns true
                                    // from shouldShowRequestPermissionRationale, mandatoryAsked
                                    // becomes false and no snackbar appears, since pressing the
                                    // button again can still ask for it.
                                    for (PermissionManager.Permission permission
                                            : PermissionManager.Permission.values()) {
                                        if (permission.isRequired() && ActivityCompat
                                                .shouldShowRequestPermissionRationale(activity,
                                                        permission.getPermissionName())) {
                                            // a required permission can still be asked with a rationale
                                            mandatoryAsked = false;
                                            // A single askable required permission is enough to
                                            // decide, so the rest are not checked.
                                            break;
                                        }
                                    }
                                    // show only when all were asked but denied,
                                    // which means the app settings are the way left
                                    showSnackbar = mandatoryAsked && !instance
                                            .areRequiredPermissionsGranted();
                                }
                            }
                        }

                        // The snackbar is built once and reused, so its action listener is
                        // attached only on first use.
                        if (showSnackbar) {
                            if (permissionSnackbar == null) {
                                permissionSnackbar = Snackbar.make(outerLayout, getString(
                                        R.string.dialog_permissions_denied_body),
                                        Snackbar.LENGTH_INDEFINITE);
                                permissionSnackbar.setAction(
                                        getString(R.string.dialog_permissions_denied_button_pos),
                                        new View.OnClickListener() {

                                            @Override
                                            public void onClick(final View view) {
                                                try {
                                                    // Opens this app's own details page in the system
                                                    // settings, where the user can grant the permissions
                                                    // manually.
                                                    final Intent intent = new Intent(
                                                            Settings
                                                                    .ACTION_APPLICATION_DETAILS_SETTINGS,
                                                            Uri.parse("package:" +
                                                                    getApplicationContext()
                                                                            .getPackageName())
                                                    );
                                                    startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    // Falls back to the general application list when
                                                    // the details page cannot be resolved, and to a
                                                    // toast when neither settings screen exists.
                                                    try {
                                                        Intent intent = new Intent(
                                                                Settings
                                                                        .ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                        startActivity(intent);
                                                    } catch (
                                                            ActivityNotFoundException anfe) {
                                                        Toast.makeText(
                                                                PermissionsActivity.this,
                                                                R.string.text_ui_helper_app_info_page_not_found,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                            }
                                        }
                                );
                            }
                            // Prevents calling show again while the indefinite snackbar is already
                            // on screen.
                            if (!permissionSnackbar.isShown()) {
                                permissionSnackbar.show();
                            }
                        }
                    }
                };
            }

            PermissionManager manager = PermissionManager
                    .getInstance(PermissionsActivity.this);
            // Adding only when absent keeps one callback per flow end even after several button
            // presses.
            if (permissionListener != null && !manager.listeners.contains(
                    permissionListener)) {
                manager.listeners.add(permissionListener);
            }

            manager = PermissionManager
                    .getInstance(PermissionsActivity.this);
            // The activity and the skipOptional flag are set before startRequests so the request
            // run uses them.
            manager.activity = PermissionsActivity.this;
            // The registered flag decides skipOptional, so registered and unregistered accounts
            // may be asked for different sets of permissions.
            manager.skipOptional = registered;
            manager.startRequests(PermissionsActivity.this);
        } else {
            // This activity is not finished on either path; it is closed by the flow events
            // handled in onEvent or stays on the back stack.
            if (registered) {
                // all set, go to main
                Intent mainIntent = new Intent(PermissionsActivity.this,
                        MainActivity.class);
                // The PERMISSIONS_ESSENTIALS_GRANTED event is posted after the main screen is
                // started, for any subscribers waiting on the grant.
                startActivity(mainIntent);
                // send out info about successful permission granting
                EventBus.getDefault().post(
                        new ActionEvent(ActionEvent.ActionType.PERMISSIONS_ESSENTIALS_GRANTED)
                );
            } else {
                // all set, go to next screen
                Intent inputIntent = new Intent(
                        PermissionsActivity.this,
                        InputNumberActivity.class);
                // An unregistered account continues to the number input step, with this screen
                // left beneath it.
                startActivity(inputIntent);
                EventBus.getDefault().post(
                        new Analytics.AnalyticsEvent(
                                Analytics.AnalyticsEvent.ScreenEventType.PERMISSIONS_CHECK));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener keeps the singleton manager from calling back into this destroyed
        // activity.
        PermissionManager manager = PermissionManager
                .getInstance(this);
        if (permissionListener != null && manager.listeners.contains(
                permissionListener)) {
            manager.listeners.remove(permissionListener);
        }
        // Unregistering here pairs with the registration in onCreate.
        if (EventBus.getDefault().isRegistered(PermissionsActivity.this)) {
            EventBus.getDefault().unregister(PermissionsActivity.this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // a registered account goes home instead of back
        if (AccountManager.getInstance(this).isRegistered()) {
            // A registered account that reached this screen leaves to the home screen rather than
            // moving back.
            NavigationHelper.goHome(this);
        } else {
            // An unregistered user leaving aborts the registration through the manager before the
            // default back handling finishes this screen.
            RegistrationManager.getInstance(this).interrupt();
            super.onBackPressed();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        // forwards the result to the permission manager
        PermissionManager.getInstance(this)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Receives {@link ActionEvent.ActionType} events from the event bus.
     * @param event The event to be processed.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(final ActionEvent event) {
        // Both flow-ending events close this screen; all other action types are ignored.
        switch ((ActionEvent.ActionType) event.type) {
            case REGISTRATION_FLOW_INTERRUPTED:
            case REGISTRATION_FLOW_COMPLETED: {
                finish();
                break;
            }
            default: {
                break;
            }
        }
    }
}
