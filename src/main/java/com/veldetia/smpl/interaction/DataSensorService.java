/*
 * Turns moments when the mobile radio goes idle into usage checks for the app in front. A
 * PhoneStateListener posts RADIO_DOWN on the event bus, and every bus event is queued onto a
 * private HandlerThread. There, monitorTraffic compares that app's current byte total with the
 * baseline from the last snapshot. A package is asked at most once until the notified set is
 * cleared, which happens on screen off and on some subscription states. Baselines are retaken on
 * screen on and after registration. Listening stops on screen off, while this app is in front, and
 * on destroy.
 */
package com.veldetia.smpl.interaction;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.event.SubscriptionEvent;
import com.veldetia.smpl.intelligence.UserBehaviour;
import com.veldetia.smpl.interaction.InteractionModels.BooleanFlag;
import com.veldetia.smpl.interaction.InteractionModels.FailureInfo;
import com.veldetia.smpl.jobs.PurchaseDialogManager;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.support.NetworkUsageHelper;
import com.veldetia.smpl.support.NetworkUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service watching the data activity of the foreground app below Android O, where QuickBuyService
 * is not used, and posting a quick buy data request when that app uses data. The foreground app
 * is found the way ForegroundWatcher found workable on the device.
 */
public class DataSensorService extends Service {
    /**
     * Package of the most recent data request; static, so getLastNotifiedPackage can read it
     * without a service instance.
     */
    private static String lastNotifiedPackage = "com.veldetia.smpl.interaction.DataSensorService.UNAVAILABLE";
    /**
     * Looper of the handler thread; quitting it in onDestroy ends that thread.
     */
    private Looper looper;
    /**
     * Runs handleMessage on the handler thread, so baselines and notifiedPackages are only changed
     * there.
     */
    private MessageHandler eventHandler;
    /**
     * Created on the first listen and reused, so stopListening unregisters the same object that
     * was registered.
     */
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Source of the per-uid byte totals used for both baselines and current readings.
     */
    private NetworkUsageHelper trafficStats;
    /** Packages that already got a data request in this screen-on period. */
    private final HashSet<String> notifiedPackages = new HashSet<>();
    /** Byte totals per package (by uid) at the last snapshot; usage is measured against them. */
    private final HashMap<String, long[]> baselines = new HashMap<>();
    /**
     * Taken from settings at creation and updated by onDrawerSettingChanged; while false no
     * listener is registered and mayRequest fails.
     */
    private boolean drawerSettingEnabled;
    /**
     * Set by SCREEN_OFF and cleared by SCREEN_ON; while true, listening is refused and no request
     * is posted.
     */
    private boolean screenOff = false;
    private EventReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        drawerSettingEnabled = SettingsActivity.getBooleanSetting(this, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER");
        ForegroundWatcher.INSTANCE.init(this);
        PurchaseDialogManager.getInstance(this);
        trafficStats = NetworkUsageHelper.getInstance(this);
        UserBehaviour.getInstance(this);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Screen broadcasts reach only receivers registered at run time.
        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        screenReceiver = new EventReceiver();
        registerReceiver(screenReceiver, screenFilter);

        final HandlerThread handlerThread = new HandlerThread("DataSensorServiceThread");
        handlerThread.start();
        looper = handlerThread.getLooper();
        eventHandler = new MessageHandler(looper);

        // EventBus throws when a subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Without registration there is no listener and no baseline yet; REG_KEY_STORED sets both
        // up later.
        if (AccountManager.getInstance(this).isRegistered()) {
            listenForDataActivity();
            snapshotAppTraffic();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PurchaseDialogManager.getInstance(this).release();
        unregisterReceiver(screenReceiver);
        ForegroundWatcher.INSTANCE.stopLegacyWatching();
        stopListening();
        // Ends the handler thread; messages sent after this are not handled.
        looper.quit();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Every event is handed to the handler thread, so all state changes happen there in order.
     */
    @Subscribe
    public void onEvent(BaseEvent event) {
        // obtainMessage takes a message from the shared pool instead of allocating one.
        final Message message = eventHandler.obtainMessage();
        message.obj = event;
        eventHandler.sendMessage(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawerSettingChanged(BooleanFlag drawerSettingsEnabledFlag) {
        drawerSettingEnabled = drawerSettingsEnabledFlag.enabled;
    }

    /**
     * @return the package for which the last data request was posted
     */
    public static String getLastNotifiedPackage() {
        return lastNotifiedPackage;
    }

    private void listenForDataActivity() {
        // Listening needs the drawer switch on, the screen on and a telephony service; if any is
        // missing nothing is registered, and a later SCREEN_ON, REG_KEY_STORED or
        // APPLICATION_BACKGROUND tries again.
        if (!drawerSettingEnabled || screenOff || telephonyManager == null) {
            return;
        }
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onDataActivity(final int direction) {
                    // Idle or dormant (0, 4): a transfer just ended, the moment traffic is checked.
                    if (direction == TelephonyManager.DATA_ACTIVITY_NONE || direction == TelephonyManager.DATA_ACTIVITY_DORMANT) {
                        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.RADIO_DOWN));
                    }
                }
            };
        }
        // Calling listen again with the same listener replaces its registration, so repeated calls
        // do not add duplicates.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_ACTIVITY);
    }

    private void stopListening() {
        if (telephonyManager != null && phoneStateListener != null) {
            // LISTEN_NONE unregisters, but the listener object is kept for the next listen.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Takes the byte totals of every installed application as the new baselines.
     */
    private void snapshotAppTraffic() {
        // Old entries are dropped first, so apps uninstalled since the last snapshot lose their
        // baseline.
        baselines.clear();
        try {
            for (final ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
                // Uids below 10000 belong to the system.
                if (info.uid >= Process.FIRST_APPLICATION_UID) {
                    // Index 0 holds the uid and index 1 the byte total; monitorTraffic reads both
                    // and moves index 1 forward in place.
                    baselines.put(info.packageName, new long[]{info.uid, trafficStats.getTotalBytes(info.uid, 0L)});
                }
            }
        } catch (Exception ex) {
            // A failure while listing packages leaves the baselines filled only up to that point
            // and is reported on the bus, not thrown.
            EventBus.getDefault().post(new FailureInfo(Thread.currentThread().getName(), ex));
        }
    }

    /**
     * The foreground package by the watch mode ForegroundWatcher detected; "" when unknown.
     */
    @SuppressWarnings("deprecation")
    private String getForegroundPackage() {
        switch (ForegroundWatcher.INSTANCE.watchMode) {
            case LOLLIPOP_MR1_ONWARDS_WITH_APP_USAGE:
                return AppPermissionMonitor.getInstance(this).getForegroundPackage();
            case LOLLIPOP_MR1_AND_BEFORE_NOUGAT:
                return ForegroundWatcher.INSTANCE.getForegroundPackage();
            case LOLLIPOP: {
                // The first foreground process with a package list gives its first package;
                // foreground processes without packages are skipped.
                final List<ActivityManager.RunningAppProcessInfo> processes = ForegroundWatcher.INSTANCE.activityManager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && process.pkgList != null && process.pkgList.length > 0) {
                            return process.pkgList[0];
                        }
                    }
                }
                return "";
            }
            case BEFORE_LOLLIPOP: {
                // Only the top task is asked for, and its top activity's package is returned.
                final List<ActivityManager.RunningTaskInfo> tasks = ForegroundWatcher.INSTANCE.activityManager.getRunningTasks(1);
                return (tasks == null || tasks.isEmpty()) ? "" : tasks.get(0).topActivity.getPackageName();
            }
            default:
                return "";
        }
    }

    /**
     * The rules of QuickBuyService: a request only for a registered, unrestricted account with
     * the tutorial done, for an app not excluded, not covered by a packet and not yet notified,
     * when packets are known, while roaming on mobile data without Wi-Fi.
     */
    private boolean mayRequest(final String packageName) {
        // The field checks come first, so the account, packet, database and network lookups run
        // only when they pass; an unknown foreground package fails the isEmpty check.
        return drawerSettingEnabled && !screenOff && !packageName.isEmpty()
                && !ForegroundWatcher.INSTANCE.isExcludedPackage(packageName)
                && AccountManager.getInstance(this).isRegistered() && !AccountManager.getInstance(this).isRestricted()
                && !PacketManager.getInstance(this).isAvailableToApp(packageName)
                && !notifiedPackages.contains(packageName)
                && DatabaseHelper.getInstance(this).hasPackets()
                && NetworkUtils.isRoamingSupported(this) && !NetworkUtils.isWifiConnected(this) && NetworkUtils.isMobileConnected(this)
                && AccountManager.getInstance(this).isTutorialDone();
    }

    private void postDataRequest(final String packageName) {
        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.DATA_REQ));
        // Marking the package blocks a second request for it until notifiedPackages is cleared.
        notifiedPackages.add(packageName);
        lastNotifiedPackage = packageName;
    }

    /**
     * Called when the radio goes idle: one data request for the foreground app if it used data
     * since its baseline and the rules hold.
     */
    private void monitorTraffic() {
        try {
            final String packageName = getForegroundPackage();
            // Only packages seen at the last snapshot have a baseline, so an app installed since
            // then gets no request until the next snapshot.
            final long[] baseline = baselines.get(packageName);
            if (baseline != null && mayRequest(packageName)) {
                // The uid was stored as a long in the baseline array, so it is cast back to int.
                final long currentBytes = trafficStats.getTotalBytes((int) baseline[0], 0L);
                // Example: baseline 5,000,000 bytes and now 5,200,000, so the baseline becomes
                // 5,200,000 and one request is posted; with no new bytes nothing happens.
                if (baseline[1] < currentBytes) {
                    // The baseline moves before posting, so the next idle moment measures only
                    // traffic after this one.
                    baseline[1] = currentBytes;
                    postDataRequest(packageName);
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures are reported on the bus instead of ending the handler thread.
            EventBus.getDefault().post(new FailureInfo(Thread.currentThread().getName(), e));
        }
    }

    private final class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // onEvent is the only sender of these messages, so obj is always a BaseEvent.
            final BaseEvent event = (BaseEvent) msg.obj;
            if (event instanceof DeviceEvent) {
                switch ((DeviceEvent.DeviceEventType) event.type) {
                    case RADIO_DOWN:
                        monitorTraffic();
                        break;
                    // A listed app seen in front gets its request without waiting for traffic.
                    case SHOOT_ON_SIGHT: {
                        // This path reads ForegroundWatcher's package directly instead of using
                        // getForegroundPackage's mode switch, and it needs no baseline or traffic.
                        final String packageName = ForegroundWatcher.INSTANCE.getForegroundPackage();
                        if (mayRequest(packageName)) {
                            postDataRequest(packageName);
                        }
                        break;
                    }
                    case SCREEN_OFF:
                        // Screen off ends the period: the notified set is emptied so each app may
                        // be asked once again later, and listening and legacy watching stop until
                        // SCREEN_ON.
                        screenOff = true;
                        notifiedPackages.clear();
                        stopListening();
                        ForegroundWatcher.INSTANCE.stopLegacyWatching();
                        break;
                    case SCREEN_ON:
                        screenOff = false;
                        // New baselines on screen on, so traffic made while the screen was off is
                        // not counted as use.
                        snapshotAppTraffic();
                        listenForDataActivity();
                        ForegroundWatcher.INSTANCE.detectWatchMode();
                        break;
                    case APP_USAGE_ENABLED:
                    case APP_USAGE_DISABLED:
                        ForegroundWatcher.INSTANCE.detectWatchMode();
                        break;
                    default:
                        break;
                }
            } else if (event instanceof SubscriptionEvent) {
                switch ((SubscriptionEvent.SubscriptionState) event.type) {
                    case ACTIVE:
                    case FALLBACK:
                    case EXPIRING:
                        // These subscription states empty the notified set, so apps may be asked
                        // again right away.
                        notifiedPackages.clear();
                        break;
                    default:
                        break;
                }
            } else if (event instanceof ActionEvent) {
                switch ((ActionEvent.ActionType) event.type) {
                    case REG_KEY_STORED:
                        // After registration the same setup as onCreate's registered branch runs,
                        // with the watch mode detected first.
                        ForegroundWatcher.INSTANCE.detectWatchMode();
                        snapshotAppTraffic();
                        listenForDataActivity();
                        break;
                    case DISABLE_QUICK_BUY:
                        TimedNotificationJob.scheduleNotification(12341234);
                        break;
                    case TOP_UP_AFTER_QUICK_BUY_DISMISSAL:
                        TimedNotificationJob.scheduleNotification(45674567);
                        break;
                    case APPLICATION_BACKGROUND:
                        // Listening runs only while this app is in the background and stops when
                        // it comes to the front.
                        listenForDataActivity();
                        break;
                    case APPLICATION_FOREGROUND:
                        stopListening();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
