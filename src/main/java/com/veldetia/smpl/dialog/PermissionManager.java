/*
 * A process-wide singleton that drives runtime permission prompts one at a time, in the order of
 * the Permission enum. startRequests resets the index and asks for the first permission that is
 * not yet granted. The activity's onRequestPermissionsResult must forward to this class, which
 * posts an EventBus PermissionResult and moves on to the next permission. When none are left, the
 * first-loop flag is saved to preferences, every listener receives the stored activity, and reset
 * clears the per-flow state. The public activity and skipOptional fields must be set by callers
 * before a flow starts.
 */
package com.veldetia.smpl.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.veldetia.smpl.interaction.AppPermissionMonitor;
import com.veldetia.smpl.interaction.InteractionModels;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Handles system permission requests.
 * Not thread safe.
 */
@SuppressLint("StaticFieldLeak") // application context, therefore not leaking
public class PermissionManager {

    /**
     * The field is volatile, so the double-checked locking in getInstance sees a fully constructed
     * instance.
     */
    private static volatile PermissionManager instance;



    // Constants ======================================================================================================

    public static final int PERMISSION_REQUEST = 1000;

    private static final String PREF_KEY_FIRST_LOOP_DONE = "com.veldetia.smpl.dialog.PermissionManager.PREF_KEY_FIRST_LOOP_DONE";



    // Fields =========================================================================================================
    private final Context appContext;

    /**
     * Set once any flow has finished. It is also saved to preferences, so reset reloads it as true
     * in later process runs.
     */
    public boolean firstLoopDone;
    /**
     * The activity that onRequestPermissionsResult resumes with and that listeners receive. If it
     * is null when a result arrives, the flow ends at once. reset sets it to null.
     */
    public android.support.v7.app.AppCompatActivity activity;
    /**
     * When true, a flow skips permissions whose isRequired is false. reset turns it back off.
     */
    public boolean skipOptional;
    /**
     * The index into Permission.values() of the next permission to check. It moves forward before
     * each request, so a result carries on with the following permission.
     */
    private int permissionIndex;
    private boolean requesting;
    public ArrayList<PermissionListener> listeners;



    // Getters ========================================================================================================

    public static PermissionManager getInstance(Context context) {
        // Lazily creates the singleton. Only the first caller's context is used, reduced to its
        // application context.
        PermissionManager result = instance;
        // check cache
        if (result == null) {
            synchronized (PermissionManager.class) {
                result = instance;
                // double check
                if (result == null) {
                    instance = result = new PermissionManager(context);
                }
            }
        }
        return result;
    }



    // Constructors ===================================================================================================

    private PermissionManager(Context context) {
        appContext = context.getApplicationContext();

        listeners = new ArrayList<>();
        reset();
    }


    /**
     * Called once each time a flow completes, with the activity stored at that moment, which may
     * be null.
     */
    public interface PermissionListener {
        void onPermissionFlowFinished(android.support.v7.app.AppCompatActivity activity);
    }

    // Permission checking ============================================================================================

    /**
     * Permissions requested by the app, with their request codes.
     */
    public enum Permission {
        /**
         * Declaration order is the order of the requests. The codes are PERMISSION_REQUEST plus 0,
         * 1 and 2, so 1000, 1001 and 1002. Only the last one is optional.
         */
        READ_PHONE_STATE {
            @Override
            public String getPermissionName() {
                return android.Manifest.permission.READ_PHONE_STATE;
            }

            @Override
            public int getRequestCode() {
                return PERMISSION_REQUEST + 0;
            }

            @Override
            public boolean isRequired() {
                return true;
            }
        },

        RECEIVE_SMS {
            @Override
            public String getPermissionName() {
                return android.Manifest.permission.RECEIVE_SMS;
            }

            @Override
            public int getRequestCode() {
                return PERMISSION_REQUEST + 1;
            }

            @Override
            public boolean isRequired() {
                return true;
            }
        },

        ACCESS_COARSE_LOCATION {
            @Override
            public String getPermissionName() {
                return android.Manifest.permission.ACCESS_COARSE_LOCATION;
            }

            @Override
            public int getRequestCode() {
                return PERMISSION_REQUEST + 2;
            }

            @Override
            public boolean isRequired() {
                return false;
            }
        },
        ;

        public abstract String getPermissionName();

        public abstract int getRequestCode();

        public abstract boolean isRequired();

        public boolean isGranted(Context context) {
            return isPermissionGranted(context, getPermissionName());
        }
    }

    /**
     * @return true if the required permissions are granted
     */
    public boolean areRequiredPermissionsGranted() {
        for (Permission permission : Permission.values()) {
            // Only READ_PHONE_STATE and RECEIVE_SMS count here. The location permission never
            // makes this return false.
            if (permission.isRequired() && !permission.isGranted(appContext)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // Any exception thrown by the check is treated as not granted.
        try {
            return android.support.v4.content.ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * @return true if the usage stats access is enabled
     */
    public boolean isInteractionAvailable() {
        return AppPermissionMonitor.getInstance(appContext).isUsageStatsEnabled();
    }



    // Requesting permissions =========================================================================================

    /**
     * Call in onRequestPermissionsResult(). Posts the results and continues the permission request flow.
     */
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without a stored activity there is nothing to prompt from, so the flow is finished and
        // listeners are notified.
        if (activity == null) {
            onAllPermissionsHandled();
        } else {
            // interrupted request: start over
            if (permissions.length == 0 && grantResults.length == 0) {
                startRequests(activity);
            } else {

                // posts notifications about permission grant result
                for (Permission permission : Permission.values()) {
                    if (requestCode == permission.getRequestCode()) {
                        // Only grantResults[0] is read, because each request asks for a single
                        // permission.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            EventBus.getDefault().post(new InteractionModels.PermissionResult(InteractionModels.PermissionResult.PermissionKind.PERMISSION_ALLOWED, permission.getPermissionName()));
                        } else {
                            EventBus.getDefault().post(new InteractionModels.PermissionResult(InteractionModels.PermissionResult.PermissionKind.PERMISSION_DENIED, permission.getPermissionName()));
                        }
                    }
                }
                requestNextPermission(activity);

            }
        }

    }

    /**
     * Displays permission request popups for permissions not granted already.
     */
    public void startRequests(android.support.v7.app.AppCompatActivity activity) {
        // start requests
        requesting = true;
        permissionIndex = 0;
        requestNextPermission(activity);
    }

    private void requestNextPermission(android.support.v7.app.AppCompatActivity activity) {
        // request permissions
        while (permissionIndex >= 0 && permissionIndex < Permission.values().length) {
            final Permission permission = Permission.values()[permissionIndex];
            permissionIndex++;

            if (skipOptional && !permission.isRequired()) {
                continue;
            }

            // don't request already allowed ones
            if (!permission.isGranted(appContext)) {
                // With a null activity no prompt is shown, and this still returns, so the flow
                // waits and does not finish.
                if(activity != null) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission.getPermissionName()}, permission.getRequestCode());
                }
                // when the popup finishes request next one:
                return;
            }
        }

        // Reached only when every remaining permission is granted or skipped.
        onAllPermissionsHandled();
    }



    // Activity transients ============================================================================================

    private void onAllPermissionsHandled() {
        // update first loop flag
        if (!firstLoopDone) {
            firstLoopDone = true;
            // Writes to preferences only when the stored value is still false.
            if (!readFlag(PREF_KEY_FIRST_LOOP_DONE)) {
                final SharedPreferences.Editor edit = getPrefs().edit();
                edit.putBoolean(PREF_KEY_FIRST_LOOP_DONE, true);
                edit.apply();
            }
        }

        // Listeners run before reset, so they still receive the flow's activity. Null entries in
        // the list are skipped.
        for (PermissionListener listener : listeners) {
            if (listener != null) {
                listener.onPermissionFlowFinished(activity);
            }
        }

        reset();
    }

    /**
     * Clears flags, set in last permission request flow.
     */
    private void reset() {
        permissionIndex = 0;
        requesting = false;
        // Loads the stored flag, so a new flow starts from the persisted value.
        firstLoopDone = readFlag(PREF_KEY_FIRST_LOOP_DONE);
        skipOptional = false;
        activity = null;
    }



    // Shared prefs ===================================================================================================

    private boolean readFlag(String flagName) {
        return getPrefs().getBoolean(flagName, false);
    }

    private SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(appContext.getPackageName() + ".PermissionManager", Context.MODE_PRIVATE);
    }

}
