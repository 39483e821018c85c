package com.veldetia.smpl.interaction;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.veldetia.smpl.dialog.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import lk.digimore.fwd.smpl.R;

/**
 * Single process-wide watcher that decides how the foreground app is detected, and tracks packages
 * to ignore or react to.
 */
public enum ForegroundWatcher {
    INSTANCE;

    Context context;
    ActivityManager activityManager;
    final AtomicReference<String> foregroundPackage = new AtomicReference<>("");

    // Tells if the watcher works as Poke poller or Usage permission otherwise. MultiThreaded (by Thread).
    volatile boolean legacyPolling = false;

    // Tells if runner is up and running.
    volatile boolean watching = false;

    // it's volatile for consistency between threads, not for atomicity
    private volatile Set<String> skippedPackages = new HashSet<>();

    // Same as above.
    volatile Set<String> pokedPackages = new HashSet<>();

    private final List<String> ignoredPackages = new ArrayList<>();
    final List<String> shootOnSightPackages = new ArrayList<>();

    WatchMode watchMode = WatchMode.NO_INIT;

    // Runs the runners one after another, so a start soon after a stop never runs two loops.
    private final ExecutorService singleThread = Executors.newSingleThreadExecutor();

    /**
     * Must run before any watching: detectWatchMode reads the context and activityManager set
     * first.
     */
    public final void init(Context context) {
        this.context = context.getApplicationContext();
        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

        List<String> ignoredPackages = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.ignoredByDataSensorGeneral)));
        ignoredPackages.addAll(Arrays.asList(this.context.getResources().getStringArray(R.array.ignoredByDataSensorSpecific)));
        String[] shootOnSightPackages = this.context.getResources().getStringArray(R.array.shootOnSightByDataSensor);

        String packageName = this.context.getPackageName();
        this.ignoredPackages.add(packageName);
        this.ignoredPackages.addAll(ignoredPackages);
        Collections.addAll(this.shootOnSightPackages, shootOnSightPackages);

        // The lists are filled before detectWatchMode may start the watcher thread that reads them.
        detectWatchMode();

        // In legacy polling the sets are read by the watcher thread while being changed elsewhere,
        // so concurrent sets replace the hash sets.
        if (legacyPolling) {
            skippedPackages = new ConcurrentSkipListSet<>();
            pokedPackages = new ConcurrentSkipListSet<>();
        }
    }

    public final void stopLegacyWatching() {
        if (legacyPolling) stopWatching();
    }

    // Test if our watcher is workable on various API level
    @SuppressLint("NewApi")
    public final void detectWatchMode() {
        // Unregistered accounts leave the mode and polling flag unchanged.
        if (AccountManager.getInstance(context).isRegistered()) {
            this.legacyPolling = false;
            this.watchMode = WatchMode.NO_INIT;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (PermissionManager.getInstance(context).isInteractionAvailable()) {
                    stopWatching();
                    watchMode = WatchMode.LOLLIPOP_MR1_ONWARDS_WITH_APP_USAGE;
                } else if (activityManager.getRunningAppProcesses() != null && activityManager.getRunningAppProcesses().size() > 1) {
                    watchMode = WatchMode.LOLLIPOP;
                } else {
                    // On Nougat and later with neither route available, the mode stays NO_INIT and
                    // no polling starts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        legacyPolling = true;
                        watchMode = WatchMode.LOLLIPOP_MR1_AND_BEFORE_NOUGAT;
                    }
                }
            } else {
                watchMode = WatchMode.BEFORE_LOLLIPOP;
            }

            // legacy polling starts only while no packet is active
            if (legacyPolling && !PacketManager.getInstance(context).hasActivePackets()) {
                INSTANCE.startWatching();
            }
        }
    }

    public final String getForegroundPackage() {
        return foregroundPackage.get();
    }

    public final void clearPokedPackages() {
        pokedPackages.clear();
    }

    public final boolean isExcludedPackage(String packageName) {
        return ignoredPackages.contains(packageName) ||
                skippedPackages.contains(packageName) ||
                pokedPackages.contains(packageName);
    }

    // Starts process watching on the single threaded executor
    public final void startWatching() {
        // The watching flag keeps the start to one runner. A restricted account never starts one.
        if (!watching && !AccountManager.getInstance(context).isRestricted()) {
            watching = true;
            singleThread.execute(new ProcessWatcherRunner());
        }
    }

    // Signals the process watcher loop to stop
    public final void stopWatching() {
        // This only clears the flag; the runner exits after its next line read, so one more line
        // may be handled.
        if (watching) {
            watching = false;
        }
    }

    public enum WatchMode {
        NO_INIT,
        BEFORE_LOLLIPOP,
        LOLLIPOP,
        LOLLIPOP_MR1_ONWARDS_WITH_APP_USAGE,
        LOLLIPOP_MR1_AND_BEFORE_NOUGAT
    }
}
