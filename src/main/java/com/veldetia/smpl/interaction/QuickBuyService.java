/*
 * Runs as a foreground service that turns mobile data activity into quick buy data requests. A
 * PhoneStateListener posts DeviceEvents to EventBus. onEvent hands every BaseEvent, including
 * replayed sticky ones, to one HandlerThread, where MessageHandler updates shared flags and calls
 * monitorTraffic on RADIO_DOWN. monitorTraffic compares the foreground app's byte count with the
 * baseline taken by snapshotAppTraffic and posts at most one DATA_REQ per package until that
 * record is cleared. Several events and the drawer setting schedule QuickBuyCheckJob and then stop
 * the service.
 */
package com.veldetia.smpl.interaction;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.intelligence.UserBehaviour;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.event.SubscriptionEvent;
import com.veldetia.smpl.interaction.InteractionModels.BooleanFlag;
import com.veldetia.smpl.interaction.InteractionModels.FailureInfo;
import com.veldetia.smpl.startup.AppStartupInitializer;
import com.veldetia.smpl.jobs.PurchaseDialogManager;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.pojo.AppPojo;
import com.veldetia.smpl.support.NetworkUsageHelper;
import com.veldetia.smpl.support.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service watching the data activity of the foreground app and
 * posting a quick buy data request when that app uses data.
 */
@TargetApi(Build.VERSION_CODES.O)
public class QuickBuyService extends Service {
    /**
     * Static, so it keeps its value across service instances in the same process. It holds the
     * marker string until the first DATA_REQ is posted.
     */
    private static String lastNotifiedPackage = "com.veldetia.smpl.interaction.QuickBuyService.UNAVAILABLE";
    /**
     * Set on the main thread in onCreate and quit in onDestroy.
     */
    private volatile Looper looper;
    private MessageHandler eventHandler;
    private PhoneStateListener phoneStateListener;
    private PackageManager packageManager;
    /**
     * Keeps its previous contents if the package lookup throws.
     */
    private List<ApplicationInfo> installedApps;  //pgkname and their respective uid
    private volatile TelephonyManager telephonyManager;
    private NetworkUsageHelper trafficStats;
    /**
     * Packages that already got a DATA_REQ. The set is cleared on SCREEN_OFF and on the ACTIVE,
     * FALLBACK and EXPIRING subscription states.
     */
    private final HashSet<String> notifiedPackages = new HashSet<>();  // to avoid duplicate quick buy popups for an active app
    /**
     * Per-app baseline: a uid and its total byte count when the snapshot was taken, matched by
     * package name in monitorTraffic.
     */
    private final ArrayList<AppPojo> appUsageList = new ArrayList<>(); //packageName using ApplicationInfo
    /**
     * Read in onCreate and updated by onDrawerSettingChanged; when false, no listener is
     * registered and RADIO_DOWN does nothing.
     */
    private boolean drawerSettingEnabled; //sensor On Off controlled by user
    private boolean lastSensorState = false;
    private boolean screenOff = false;
    /**
     * True blocks a data request in monitorTraffic. It is recomputed there for foreground apps
     * that are not excluded, and it is set directly by subscription and UNREGISTERED_SIM events.
     */
    private boolean sensorState = false;
    private String lastForegroundPackage = "";
    private boolean appUsagePermissionGranted = false;
    private EventReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel must exist before startForeground below names it.
        final NotificationChannel channel = new NotificationChannel(
                "com.veldetia.smpl.interaction.QuickBuyService.NOTIF_CHANNEL_ID",
                getString(R.string.notification_channel_quick_buy_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(getString(R.string.notification_channel_quick_buy_description));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        channel.setSound(null, null);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        // Moves the service to the foreground with an empty notification on that channel.
        startForeground(12344321, new Notification.Builder(this).setChannelId("com.veldetia.smpl.interaction.QuickBuyService.NOTIF_CHANNEL_ID").build());

        // Pending jobs with this tag are dropped while the service watches; every stop path below
        // calls QuickBuyCheckJob.schedule before stopSelf.
        com.evernote.android.job.JobManager.instance().cancelAllForTag("quick_buy_check");

        drawerSettingEnabled = SettingsActivity.getBooleanSetting(this, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER");
        ForegroundWatcher.INSTANCE.init(this);
        // These getInstance calls are made only to create the singletons; the results are not
        // kept.
        PurchaseDialogManager.getInstance(this);
        trafficStats = NetworkUsageHelper.getInstance(this);
        UserBehaviour.getInstance(this);
        AppStartupInitializer.getInstance(this);
        packageManager = getPackageManager();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Screen off, screen on and close-system-dialogs broadcasts go to EventReceiver.
        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        screenReceiver = new EventReceiver();
        registerReceiver(screenReceiver, screenFilter);

        // All event handling runs in order on this one thread, so after onCreate the shared lists
        // and flags are changed only here.
        final HandlerThread handlerThread = new HandlerThread("QuickBuyServiceThread");
        handlerThread.start();
        looper = handlerThread.getLooper();
        eventHandler = new MessageHandler(looper);

        // Without registration info there is nothing to watch yet; REG_KEY_STORED takes the baseline
        // and starts listening later. It is taken before bus registration, so no sticky event
        // replayed to the handler thread meets a half-built list.
        if (AccountManager.getInstance(this).isRegistered()) {
            listenForDataActivity();
            snapshotAppTraffic();
        }

        // The check avoids registering twice, which EventBus rejects. Registering also replays
        // sticky events into onEvent, and so onto the handler thread.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown releases the dialog manager, drops the broadcast receiver, stops foreground
        // watching and unregisters the telephony listener.
        PurchaseDialogManager.getInstance(this).release();
        unregisterReceiver(screenReceiver);
        ForegroundWatcher.INSTANCE.stopLegacyWatching();
        stopListening();
        // Quitting the looper discards queued messages, so events still pending are not handled
        // after destruction.
        looper.quit();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        stopSelf();
    }

    @Subscribe(sticky = true)
    public void onEvent(BaseEvent event) {
        final Message message = eventHandler.obtainMessage();
        message.obj = event;
        eventHandler.sendMessage(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawerSettingChanged(BooleanFlag drawerSettingsEnabledFlag) {
        drawerSettingEnabled = drawerSettingsEnabledFlag.enabled;
        if (!drawerSettingEnabled) {
            QuickBuyCheckJob.schedule();
            stopSelf();
        }
    }

    /***************** PRIVATE METHODS ****************/
    private void listenForDataActivity() {
        // Does nothing while the setting is off or the screen is off; SCREEN_ON and
        // APPLICATION_BACKGROUND call this method again.
        if (!drawerSettingEnabled || screenOff) {
            return;
        }

        // The sticky ActionEvent is the last one posted of any action type, so a later action of
        // another type allows listening again.
        final ActionEvent foregroundEvent = EventBus.getDefault().getStickyEvent(ActionEvent.class);
        if (foregroundEvent != null && ActionEvent.ActionType.APPLICATION_FOREGROUND.equals(foregroundEvent.type)) {
            // No monitoring while the app is in foreground,
            // the APPLICATION_BACKGROUND event registers the listener again.
            return;
        }

        if (telephonyManager == null) {
            return;
        }

        // The listener is built once and reused, so stopListening always unregisters the same
        // object that was registered.
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public final void onDataConnectionStateChanged(final int state, final int networkType) {
                    super.onDataConnectionStateChanged(state, networkType);
                }

                @Override
                public final void onDataActivity(final int direction) {
                    super.onDataActivity(direction);
                    final DeviceEvent.DeviceEventType t;
                    // NONE and DORMANT map to RADIO_DOWN, while IN, OUT and INOUT map to
                    // DATA_INOUT. MessageHandler acts only on RADIO_DOWN, so the traffic check
                    // runs when a burst of activity ends.
                    switch (direction) {
                        case TelephonyManager.DATA_ACTIVITY_NONE:
                        case TelephonyManager.DATA_ACTIVITY_DORMANT:
                            t = DeviceEvent.DeviceEventType.RADIO_DOWN; // none or dormant
                            break;
                        case TelephonyManager.DATA_ACTIVITY_IN:
                        case TelephonyManager.DATA_ACTIVITY_OUT:
                        case TelephonyManager.DATA_ACTIVITY_INOUT:
                            t = DeviceEvent.DeviceEventType.DATA_INOUT;
                            break;
                        default:
                            t = null;
                            break;
                    }
                    if (t != null) {
                        EventBus.getDefault().post(new DeviceEvent(t));
                    }
                }
            };
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    private void stopListening() {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void snapshotAppTraffic() {
        try {
            // On failure, the error is posted as FailureInfo and installedApps keeps its previous
            // value, which may be null.
            installedApps = getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        } catch (Exception ex) {
            EventBus.getDefault().post(new FailureInfo(Thread.currentThread().getName(), ex));
        }

        // Cleared before rebuilding, so a null app list leaves no baselines and monitorTraffic
        // then finds no match.
        appUsageList.clear();
        if (installedApps != null) {
            for (final ApplicationInfo appInfo : installedApps) {
                // Uids below FIRST_APPLICATION_UID belong to the system and are skipped.
                if (appInfo.uid >= Process.FIRST_APPLICATION_UID) {
                    try {
                        final AppPojo appPojo = new AppPojo();
                        // The current total byte count becomes the baseline that monitorTraffic
                        // compares against.
                        appPojo.setUplinkBytes(trafficStats.getTotalBytes(appInfo.uid, 0L));
                        appPojo.setUid(appInfo.uid);
                        appPojo.setPackageName(appInfo.packageName);
                        appPojo.setAppName(appInfo.loadLabel(packageManager).toString());
                        appUsageList.add(appPojo);
                    } catch (Exception e) {
                        // ignore row
                    }
                }
            }
        }
    }

    private void monitorTraffic() {
        try {
            final AppPermissionMonitor appMon = AppPermissionMonitor.getInstance(this);
            final String foregroundPackage = appMon.getForegroundPackage();

            final boolean isExcludedApp = ForegroundWatcher.INSTANCE.isExcludedPackage(foregroundPackage);
            boolean doNothing;

            // An excluded app, screen off or empty package skips the check and leaves sensorState
            // unchanged.
            if (isExcludedApp || screenOff || foregroundPackage.isEmpty()) {
                doNothing = true;
            } else {
                // Blocked when the account is unregistered or restricted, or when PacketManager
                // reports the foreground app as available.
                sensorState = !AccountManager.getInstance(this).isRegistered() || AccountManager.getInstance(this).isRestricted() ||
                        PacketManager.getInstance(this).isAvailableToApp(foregroundPackage);
                doNothing = sensorState;
                doNothing = doNothing || notifiedPackages.contains(foregroundPackage);
                doNothing = doNothing || !DatabaseHelper.getInstance(this).hasPackets();
                // Requires roaming support, no Wi-Fi and a mobile connection; any other
                // combination blocks the request.
                doNothing = doNothing || !(NetworkUtils.isRoamingSupported(this) && !NetworkUtils.isWifiConnected(this) && NetworkUtils.isMobileConnected(this));
                doNothing = doNothing || !AccountManager.getInstance(this).isTutorialDone();
            }
            if (!lastForegroundPackage.equals(foregroundPackage)) {
                lastForegroundPackage = foregroundPackage;
            }
            if (sensorState != lastSensorState) {
                lastSensorState = sensorState;
            }
            // For example, a baseline of 1000 bytes and a current count of 1500 post DATA_REQ and
            // raise the baseline to 1500. The package is then in notifiedPackages, so further
            // growth is ignored until the set is cleared.
            if (!doNothing) {
                // iterate through all the installed apps
                for (AppPojo pojo : appUsageList) {
                    // The package name is matched without regard to case; the loop stops at the
                    // first match whether or not traffic grew.
                    if (pojo.getPackageName().equalsIgnoreCase(foregroundPackage)) {
                        final long currentBytes = trafficStats.getTotalBytes(pojo.getUid(), 0L);
                        if (pojo.getUplinkBytes() < currentBytes) {
                            // start data request flow
                            EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.DATA_REQ));
                            notifiedPackages.add(foregroundPackage);
                            lastNotifiedPackage = foregroundPackage;
                            pojo.setUplinkBytes(currentBytes);
                        }
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures during the check are reported as FailureInfo instead of ending the
            // handler thread.
            EventBus.getDefault().post(new FailureInfo(Thread.currentThread().getName(), e));
        }
    }

    /**
     * @return the package for which the last data request was posted
     */
    public static String getLastNotifiedPackage() {
        // Read without synchronization; it is written on the handler thread.
        return lastNotifiedPackage;
    }

    /******************** INNER CLASS ************************/

    /**
     * Handles messages coming from events used all over the app.
     */
    private final class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final android.os.Message msg) {
            // Only onEvent sends messages to this handler, so obj always holds a BaseEvent.
            final BaseEvent event = (BaseEvent) msg.obj;
            if (event instanceof DeviceEvent) {
                switch ((DeviceEvent.DeviceEventType) event.type) {

                    case RADIO_DOWN: {
                        // The setting is checked again because it may change after the listener
                        // was registered.
                        if (drawerSettingEnabled) {
                            monitorTraffic();
                        }
                        break;
                    }
                    case SCREEN_OFF: {
                        // Clears the notified set and stops listening; SCREEN_ON takes a new
                        // baseline, so traffic during screen off does not count.
                        screenOff = true;
                        notifiedPackages.clear();
                        stopListening();
                        break;
                    }
                    case SCREEN_ON: {
                        screenOff = false;
                        snapshotAppTraffic();
                        listenForDataActivity();
                        break;
                    }
                    case APP_USAGE_ENABLED: {
                        // A new baseline is taken only when the permission first becomes granted,
                        // and only on API M or later; the flag is set in every case.
                        if (!appUsagePermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            snapshotAppTraffic();
                        }
                        appUsagePermissionGranted = true;
                        break;
                    }
                    case APP_USAGE_DISABLED:
                        appUsagePermissionGranted = false;
                        // falls through
                    case DRAW_OVER_OTHER_APPS_DISABLED: {
                        QuickBuyCheckJob.schedule();
                        stopSelf();
                        break;
                    }
                    case CONNECTIVITY_CHANGED: {
                        // Stops when Wi-Fi is on, when there is no connection, or when active
                        // packets exist, leaving the check to the job.
                        if (NetworkUtils.isWifiConnected(QuickBuyService.this) || !NetworkUtils.isConnected(QuickBuyService.this) || PacketManager.getInstance(QuickBuyService.this).hasActivePackets()) {
                            QuickBuyCheckJob.schedule();
                            stopSelf();
                        }
                        break;
                    }
                }
            } else if (event instanceof SubscriptionEvent) {
                switch ((SubscriptionEvent.SubscriptionState) event.type) {

                    case ACTIVE:
                    case FALLBACK:
                    case EXPIRING: {
                        // Clearing the set lets each package trigger a data request again.
                        sensorState = true;
                        notifiedPackages.clear();
                        break;
                    }
                    case EXPIRED: {
                        sensorState = false;
                        break;
                    }
                }
            } else if (event instanceof ActionEvent) {
                switch ((ActionEvent.ActionType) event.type) {
                    case REG_KEY_STORED: {
                        // Takes the first baseline and starts listening after registration, which
                        // is the path onCreate skips for unregistered accounts.
                        snapshotAppTraffic();
                        listenForDataActivity();
                        break;
                    }
                    case UNREGISTERED_SIM: {
                        sensorState = true;
                        break;
                    }
                    case DISABLE_QUICK_BUY: {
                        // Each of these two actions schedules a timed notification with its own
                        // fixed id.
                        TimedNotificationJob.scheduleNotification(12341234);
                        break;
                    }
                    case TOP_UP_AFTER_QUICK_BUY_DISMISSAL: {
                        TimedNotificationJob.scheduleNotification(45674567);
                        break;
                    }
                    case APPLICATION_BACKGROUND: {
                        // Resumes listening when the app goes to the background;
                        // APPLICATION_FOREGROUND below stops it.
                        listenForDataActivity();
                        break;
                    }
                    case APPLICATION_FOREGROUND: {
                        stopListening();
                        break;
                    }
                    case BUY_SUCCESS:
                    // After a purchase or an unregistration, the job takes over and the service
                    // ends.
                    case UNREG_SUCCESS: {
                        QuickBuyCheckJob.schedule();
                        stopSelf();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Notify subscribers that the configuration changed
        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.QUICK_BUY_CONFIGURATION_CHANGED));
    }
}
