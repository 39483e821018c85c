package com.veldetia.smpl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.jobs.AppJobCreator;
import com.veldetia.smpl.net.ApiClient;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.NotificationChannels;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.support.DeviceInfoProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

import backend.BackendStub;

/**
 * The test's application with fresh singletons, event bus and job manager (with the app's job
 * creator and notification channels), the backend stand-in on api_base if asked for, jobs run the way the
 * platform job service runs them, and apps with traffic counted by the system.
 */
public final class BackgroundApp {

    public final Application app = RuntimeEnvironment.getApplication();
    public BackendStub stub;

    public BackgroundApp() throws Exception {
        for (String name : new String[]{"config.ConfigProvider", "config.ConfigReader", "database.DatabaseHelper",
                "dialog.DialogHelper", "dialog.PermissionManager", "intelligence.UserBehaviour", "interaction.AccountManager",
                "interaction.AppPermissionMonitor", "interaction.PacketManager", "interaction.SimManager",
                "jobs.PurchaseDialogManager", "net.NetworkManager", "notification.PokeNotifier", "registration.RegistrationFunnel",
                "registration.RegistrationManager", "registration.RegistrationStore", "startup.AppStartupInitializer",
                "storage.PrefsStorage", "support.CurrencyFormatter", "support.MetaInfoHelper", "support.NetworkUsageHelper"}) {
            Singletons.reset(Class.forName("com.veldetia.smpl." + name));
        }
        Singletons.reset(JobManager.class);
        clear(EventBus.class, "defaultInstance");
        clear(Class.forName("com.veldetia.smpl.dialog.PurchasePacketsDialog"), "controller");
        ApiClient.reset();
        JobManager.create(app).addJobCreator(new AppJobCreator());
        NotificationChannels.create(app);
    }

    /** Starts the backend stand-in; api_base names one port, so it waits while another build's test holds it. */
    public BackgroundApp withBackend() throws Exception {
        for (int tries = 0; stub == null; tries++) {
            try {
                stub = BackendStub.start();
            } catch (BindException e) {
                if (tries == 1200) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        return this;
    }

    private static void clear(Class<?> c, String field) throws Exception {
        final Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Registration phase one for the number, as the number screen queues it. */
    public void phaseOne(String msisdn) {
        AccountManager.getInstance(app).phoneNumber = msisdn;
        ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE",
                new InteractionModels.DeviceRecord(DeviceInfoProvider.collectDeviceInfo(app), msisdn));
        runJobs(ClientNetworkJob.TAG);
    }

    /** Registers the number in two phases, as the registration screens queue them. */
    public void register(String msisdn) {
        phaseOne(msisdn);
        RegistrationManager.getInstance(app).startPhaseTwo(stub.codeFor(msisdn));
        runJobs(ClientNetworkJob.TAG);
    }

    /** Runs the jobs of the tag that are due now, then the main thread's events. */
    public void runJobs(String tag) {
        final PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            if (request.getStartMs() <= 1) {
                final JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request.getJobId());
                final JobRequest pending = common.getPendingRequest(true, true);
                if (pending != null) {
                    common.executeJobRequest(pending, null);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many network requests of the type are queued and not run yet. */
    public static int queued(String type) {
        int count = 0;
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TAG)) {
            if (type.equals(request.getExtras().getString("com.veldetia.smpl.net.ClientNetworkJob.EXTRA_TYPE", null))) {
                count++;
            }
        }
        return count;
    }

    /** The system's mobile byte counters per app (a test names both shadows in its config). */
    @Implements(NetworkStatsManager.class)
    public static class StatsManager {
        static final Map<Integer, Long> mobileBytes = new HashMap<>();

        @Implementation
        protected NetworkStats queryDetailsForUid(int networkType, String subscriberId, long start, long end, int uid) {
            final NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
            ((Stats) Shadow.extract(stats)).rxBytes = networkType == ConnectivityManager.TYPE_MOBILE && mobileBytes.containsKey(uid) ? mobileBytes.get(uid) : 0;
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class Stats {
        long rxBytes;

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            ReflectionHelpers.setField(bucket, "mRxBytes", rxBytes);
            return true;
        }

        @Implementation
        protected boolean hasNextBucket() {
            return false;
        }

        @Implementation
        protected void close() {
        }
    }

    /** Counts the bytes as the app's mobile traffic so far. */
    public void mobileBytes(int uid, long bytes) {
        StatsManager.mobileBytes.put(uid, bytes);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(
                Context.NETWORK_STATS_SERVICE, Shadow.newInstanceOf(NetworkStatsManager.class));
    }

    /** Installs an app holding the permissions. */
    public void install(String packageName, int uid, String... permissions) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void stop() {
        if (stub != null) {
            stub.stop();
        }
    }
}
