/*
 * Static entry points that keep one shared l state object, build an a_2 handler from a g config on
 * the first valid setup, and send events and the offline switch to that handler. The event and
 * offline calls do nothing until setup has stored a handler, since each checks the state first and
 * returns early.
 */
package com.adjust.sdk;

import android.app.ActivityManager;
import android.content.Context;

public final class e {

    private static l a;
    /**
     * Lazily creates the shared state; synchronized so concurrent first calls still get one
     * instance.
     */
    public static synchronized l a() {
        if (a == null) {
            a = new l();
        }
        return a;
    }
    public static void a(final g adjustConfig) {
        final l adjustState = a();

        // if it has already been initialized, warn the developer
        if (adjustState.c != null) {
            k.a().e("Adjust already initialized");
            return;
        }

        // copy paramaterized parameters to config object
        adjustConfig.i = adjustState.a;
        adjustConfig.j = adjustState.b;
        adjustConfig.t = adjustState.d;
        adjustConfig.x = adjustState.e;

        // check if it is a valid configuration
        a_2 adjustActivityHandler = null;
        // A null b field makes the config invalid, so the handler stays null and setup is not
        // marked done.
        boolean isValid = (adjustConfig.b != null);
        if (!isValid) {
            k.a().e("AdjustConfig not initialized correctly");
        } else {
            // check if this SDK is running in main process
            if (adjustConfig.d != null) {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) adjustConfig.a.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    boolean processNotFound = true;
                    String processName = null;
                    // Looks up the entry for this pid; a name that matches d (case ignored) leaves
                    // processNotFound true, and so does finding no entry, so both paths build the
                    // handler.
                    for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                        if (processInfo.pid == pid) {
                            if (processInfo.processName.equalsIgnoreCase(adjustConfig.d)) {
                                break;
                            }
                            processNotFound = false;
                            processName = processInfo.processName;
                            break;
                        }
                    }
                    // is not running in main process
                    if (!processNotFound) {
                        k.a().c("Skipping" + " initialization in background process (%s)", processName);
                    } else {
                        adjustActivityHandler = new a_2(adjustConfig);
                    }
                }
            } else {
                adjustActivityHandler = new a_2(adjustConfig);
            }
        }

        // Stored even when null, so the guard at the top lets a later call retry setup.
        adjustState.c = adjustActivityHandler;
    }
    public static void a(final h event) {
        final l adjustState = a();
        if (!adjustState.a()) {
            return;
        }

        a_2 activityHandler = adjustState.c;
        // The event is wrapped with its handler in a_2$17 and passed to a(...) on the handler's a
        // field.
        activityHandler.a.a(new a_2$17(activityHandler, event));
    }
    public static void a(final boolean enabled) {
        final l adjustState = a();
        if (!adjustState.a()) {
            return;
        }

        // compare with the current offline state
        boolean toChange = false;
        boolean isToPause = enabled;

        // True means offline; a request equal to the current f.b value only logs and changes
        // nothing.
        if (adjustState.c.f.b != isToPause) {
            toChange = true;
        } else if (enabled) {
            adjustState.c.d.b("Adjust already in offline mode");
        } else {
            adjustState.c.d.b("Adjust already in online mode");
        }

        // if it is not to change
        if (!toChange) {
            return;
        }

        // update the offline state
        adjustState.c.f.b = isToPause;

        // Picks the message set by whether the handler's c field is null; the flag was already
        // updated above either way.
        if (adjustState.c.c == null) {
            adjustState.c.a(isToPause,
                    "Handlers will start paused due to SDK being offline",
                    "Handlers will still start as paused",
                    "Handlers will start as active due to SDK being online");
        } else {
            adjustState.c.a(isToPause,
                    "Pausing handlers to put SDK offline mode",
                    "Handlers remain paused",
                    "Resuming handlers to put SDK in online mode");
        }
    }
}
