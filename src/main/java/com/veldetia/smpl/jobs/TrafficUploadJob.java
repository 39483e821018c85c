/*
 * Records each app's network usage over the last job interval and hands it on as a log file.
 * onRunJob goes on only for a registered account with usage-stats access. getInternetApps lists
 * the non-system apps that hold the INTERNET permission, and buildTrafficLog asks
 * NetworkUsageHelper for each app's mobile and wifi bytes since the window start. Entries with
 * positive usage are wrapped in a TrafficUsage model, turned into JSON with Gson and written to
 * the startup log directory. The job reports failure when it skips the work or finds no apps.
 */
package com.veldetia.smpl.jobs;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.AppPermissionMonitor;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.pojo.AppPojo;
import com.veldetia.smpl.pojo.TrafficPojo;
import com.veldetia.smpl.startup.AppStartupInitializer;
import com.veldetia.smpl.support.LogFiles;
import com.veldetia.smpl.support.NetworkUsageHelper;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * A job that collects the mobile and wifi usage of all apps holding the internet permission
 * for the given time period and writes it as a log file for the log upload.
 */
public final class TrafficUploadJob extends Job {

    @Override
    protected final Result onRunJob(final Params params)
    {
        AppStartupInitializer.initialize(getContext());

        Context context = getContext();
        // For the periodic request from scheduleUpload this is the repeat interval, and it sets
        // how far back usage is read.
        long period = params.getIntervalMs();
        boolean submitted = false;

        // skip unless registered and usage stats access is granted
        if (AccountManager.getInstance(context).isRegistered() && AppPermissionMonitor.getInstance(context).isUsageStatsEnabled())
        {
            submitted = submitTrafficLogs(context, period);
        }

        return submitted ? Result.SUCCESS : Result.FAILURE;
    }

    private static boolean submitTrafficLogs(Context context, final long period)
    {
        // The window start: with a one-hour interval this is now minus 3,600,000 ms, and each
        // app's usage is read from that time on.
        @SuppressWarnings({"SpellCheckingInspection", "UnnecessaryLocalVariable"}) long hour = System.currentTimeMillis() - period;

        ArrayList<TrafficPojo> logs = new ArrayList<>();

        ArrayList<AppPojo> pojos = getInternetApps(context);
        // With no apps nothing is written; even an empty logs list is written when apps exist but
        // all usage is zero.
        if (pojos.size() != 0)
        {
            for (AppPojo appPojo : pojos)
            {
                TrafficPojo mobileLog = buildTrafficLog(appPojo, hour, "mobile", context);
                // Only positive usage becomes an entry, so an app with no traffic on a network
                // adds nothing for it.
                if (mobileLog.getUsage() > 0L)
                {
                    logs.add(mobileLog);
                }

                TrafficPojo wifiLog = buildTrafficLog(appPojo, hour, "wifi", context);
                if (wifiLog.getUsage() > 0L)
                {
                    logs.add(wifiLog);
                }
            }
            // handed on as a log file, which the next log upload sends to the backend
            LogFiles.write(AppStartupInitializer.getInstance(context).logDir, new Gson().toJson(new InteractionModels.TrafficUsage(logs)));
            return true;
        }
        return false;
    }

    @SuppressWarnings("SameParameterValue")
    public static void scheduleUpload(final long hourlyInterval)
    {
        @SuppressWarnings("UnnecessaryLocalVariable") JobRequest.Builder builder = new JobRequest.Builder("upload_traffic_logs")
                .setPeriodic(hourlyInterval, TimeUnit.HOURS.toMillis(1));
        builder.setUpdateCurrent(true);
        builder.build().schedule();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static TrafficPojo buildTrafficLog(AppPojo app, long hour, String network, Context context)
    {
        TrafficPojo log = new TrafficPojo();
        log.setPackageName(app.getPackageName());
        log.setHour(hour);
        log.setNetwork(network);
        // Any network other than "mobile" is counted as wifi.
        log.setUsage("mobile".equals(network) ?
                     NetworkUsageHelper.getInstance(context).getMobileBytes(app.getUid(), hour) : NetworkUsageHelper.getInstance(context).getWifiBytes(app.getUid(), hour));
        return log;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static ArrayList<AppPojo> getInternetApps(Context context)
    {
        ArrayList<AppPojo> list = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        ArrayList<ApplicationInfo> internetApps = new ArrayList<>();
        try
        {
            for (PackageInfo packInfo : context.getApplicationContext().getPackageManager().getPackagesHoldingPermissions(new String[]{Manifest.permission.INTERNET},
                                                                                                                           PackageManager.GET_PERMISSIONS))
            {
                internetApps.add(packInfo.applicationInfo);
            }

            for (ApplicationInfo appInfo : internetApps)
            {
                // UIDs below FIRST_APPLICATION_UID belong to system processes, so those packages
                // are left out.
                if (appInfo.uid >= Process.FIRST_APPLICATION_UID)
                {
                    AppPojo appPojo = new AppPojo();
                    appPojo.setUplinkBytes(0L);
                    appPojo.setUid(appInfo.uid);
                    appPojo.setPackageName(appInfo.packageName);
                    appPojo.setAppName(appInfo.loadLabel(packageManager).toString());
                    list.add(appPojo);
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception is posted as a FailureInfo event and the apps gathered before it are
            // still returned; an empty list makes the job report failure.
            EventBus.getDefault().post(new InteractionModels.FailureInfo(Thread.currentThread().getName(), ex));
        }
        return list;
    }

}
