package com.veldetia.smpl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.OneShotFlags;
import com.veldetia.smpl.interaction.AppPermissionMonitor;
import com.veldetia.smpl.interaction.SimManager;
import com.veldetia.smpl.jobs.AppJobCreator;
import com.veldetia.smpl.jobs.PeriodicNotificationJob;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.jobs.TrafficUploadJob;
import com.veldetia.smpl.logging.CrashLogger;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.NotificationChannels;
import com.veldetia.smpl.registration.RegistrationFunnel;
import com.veldetia.smpl.storage.PrefsStorage;
import com.veldetia.smpl.support.AnalyticsTracker;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.external.startup.StartupSingleton;

import java.util.HashSet;
import java.util.Set;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Main application defines the flow of the application.
 */

public class MainApplication extends Application {

    private ForegroundTracker foregroundTracker;

    @Override
    public void onCreate() {
        // Below API 16, loading AsyncTask here makes its static initialization run on the main
        // thread before anything else uses it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        super.onCreate();

        final Context appContext = getApplicationContext();

        // Reading the instance triggers its static initialization
        StartupSingleton startupSingleton = StartupSingleton.INSTANCE;

        // Application registration flow logger
        RegistrationFunnel registrationFunnel = RegistrationFunnel.getInstance(this);
        // EventBus throws if a subscriber is registered twice, so the check comes first.
        if (!EventBus.getDefault().isRegistered(registrationFunnel)) {
            EventBus.getDefault().register(registrationFunnel);
        }

        // Init analytics tracker
        new AnalyticsTracker(this);

        // Forwards activity resume and pause to Adjust.
        registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());

        // Initialize job manager
        JobConfig.reset();
        // Our creator is added before any job in this method is scheduled.
        JobManager jobManager = JobManager.create(this);

        // Register our job creator
        jobManager.addJobCreator(new AppJobCreator());

        // Traffic upload is scheduled only on API 23 and above. The interval is read from config
        // in milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int trafficLogUploadIntervalMs = (Integer) ConfigReader.getInstance(appContext)
                    .getValue(R.integer.traffic_log_upload_interval_ms, ConfigReader.ResourceType.integer);
            TrafficUploadJob.scheduleUpload(trafficLogUploadIntervalMs);
        }

        // Init our crash handler
        CrashLogger crashHandler = CrashLogger.getInstance(appContext);

        // The crash marker is stored as an int. Only 1 means a previous crash, and a missing value
        // reads as 0.
        boolean uploadCrashLog = DatabaseHelper.getInstance(crashHandler.context)
                .getIntValue("com.veldetia.smpl.Logging.CRASH_KEY", 0) == 1;

        if (uploadCrashLog) { // We have previous crash, send log immediately
            // The flag is cleared before the upload is queued, so each crash triggers one
            // immediate upload.
            crashHandler.setCrashFlag(false);
            ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW"); // try upload immediately
        }

        // SIM manager for SIM information
        SimManager simManager = SimManager.getInstance(this);
        // Runs once per process. The flag is set before refreshSimState(). The two events are
        // independent, so both may be posted.
        if (!simManager.initialized) {
            simManager.initialized = true;
            simManager.refreshSimState();
            if (!simManager.simMatched.get()) {
                EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.UNREGISTERED_SIM));
            }
            if (!simManager.isSimPresent()) {
                EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.INVALID_OPERATOR));
            }
        }

        // Refresh data from server

        int syncIntervalMs = (Integer) ConfigReader.getInstance(this)
                .getValue(R.integer.background_sync_interval_ms, ConfigReader.ResourceType.integer);
        // The sync interval comes from config in milliseconds. The log upload below uses a fixed
        // half day.
        ClientNetworkJob.enqueueAt(syncIntervalMs, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");

        // Upload logs in background
        ClientNetworkJob.enqueueAt(AlarmManager.INTERVAL_HALF_DAY, "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");

        CrashLogger.getInstance(this);

        foregroundTracker = new ForegroundTracker();
        registerActivityLifecycleCallbacks(foregroundTracker); // Necessary for updating foregrounding status

        // Init permission monitoring at startup
        AppPermissionMonitor.getInstance(appContext);

        // Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Init quick buy check job
            QuickBuyCheckJob.schedule();
            // Init periodic update notification job
            PeriodicNotificationJob.schedule();

            // setup notification channels
            NotificationChannels.create(appContext);
        }

        // The flag is cleared before queueing, so one extra sync follows each database upgrade.
        boolean dbUpgraded = DatabaseHelper.getInstance(appContext).upgraded;
        if (dbUpgraded) {
            DatabaseHelper.getInstance(appContext).upgraded = false; // Clear flag
            ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC", null);
        }
    }

    /**
     * Activities are tracked by instance, so two live instances of one class count twice. The app
     * counts as foreground while the set is non-empty.
     * Setting one flag consumes the other, so at most one of the foreground and background flags
     * is set.
     */
    public static final class ForegroundTracker implements ActivityLifecycleCallbacks {

        private boolean foreground = false;
        private Set<Activity> activeActivities = new HashSet<>();

        private ForegroundTracker() {
        }

        /**
         * Reads the persisted flag, not this tracker's field, so it works from any Context.
         */
        public static boolean isAppForeground(Context context) {
            return (Boolean) PrefsStorage.getInstance(context)
                    .getValue(PrefsStorage.ValueType.BOOLEAN,
                            "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Both created and started track the activity. Duplicates are ignored, so the
            // foreground event fires once.
            trackActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            trackActivity(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Do nothing
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Do nothing
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Both stopped and destroyed untrack the activity. The second call is a no-op because
            // the activity is already gone.
            untrackActivity(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            untrackActivity(activity);
        }

        private void trackActivity(Activity activity) {
            if (!activeActivities.contains(activity)) {
                activeActivities.add(activity);
                if (!foreground) { // When first activity comes foreground
                    foreground = true;

                    // Set flags
                    OneShotFlags.setFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");
                    OneShotFlags.consumeFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_BACKGROUND");

                    // Log foregrounding of application
                    EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.APPLICATION_FOREGROUND));
                }
            }
        }

        private void untrackActivity(Activity activity) {
            if (activeActivities.contains(activity)) {
                activeActivities.remove(activity);
                // The foreground check keeps a second background event from firing.
                if (activeActivities.isEmpty() && foreground) { // when last activity goes to background
                    foreground = false;

                    // Set flags
                    OneShotFlags.setFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_BACKGROUND");
                    OneShotFlags.consumeFlag(activity, "com.veldetia.smpl.event.StickyEvent.KEY_APPLICATION_FOREGROUND");

                    // Log backgrounding of application
                    EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.APPLICATION_BACKGROUND));
                }
            }
        }
    }

    private static final class ActivityLifecycleLogger implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // notify Adjust that the app resumed
            // Does nothing until Adjust is set up, except log an error on each call.
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // notify Adjust that the app paused
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

}
