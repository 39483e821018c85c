/*
 * Decides on a recurring job whether to start QuickBuyService as a foreground service. The check
 * runs only on Android O and later. It requires no wifi, no active packets, a registered and
 * unrestricted account, no roaming dialog due, the drawer setting on, and both the usage-stats and
 * overlay app ops allowed for this package. Each run reports success whether or not the service
 * was started.
 */
package com.veldetia.smpl.jobs;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.veldetia.smpl.dialog.RoamingDialogFragment;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.AppPermissionMonitor;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.QuickBuyService;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.support.NetworkUtils;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * A job that checks preconditions and starts the {@link QuickBuyService} if necessary
 */
public final class QuickBuyCheckJob extends Job {

    @Override
    protected final Result onRunJob(final Params params)
    {
        Context context = getContext().getApplicationContext();

        // startForegroundService exists only from API 26, so older devices skip the whole check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            boolean shouldStartService = !NetworkUtils.isWifiConnected(context) &&
                                         !PacketManager.getInstance(context).hasActivePackets() &&
                                         (AccountManager.getInstance(context).isRegistered() && !AccountManager.getInstance(context).isRestricted()) &&
                                         !RoamingDialogFragment.shouldShow(context);

            if (shouldStartService && SettingsActivity.getBooleanSetting(context, "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER") &&
                AppPermissionMonitor.getInstance(context).isOpAllowed(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName()) &&
                AppPermissionMonitor.getInstance(context).isOpAllowed(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, context.getPackageName()))
            {
                context.startForegroundService(new Intent(context.getApplicationContext(), QuickBuyService.class));
            }
        }
        return Result.SUCCESS;
    }

    public static void schedule()
    {
        JobRequest.Builder builder = new JobRequest.Builder("quick_buy_check");
        // The job needs a metered network, and with requirements enforced the library does not run
        // it when that is not met; interval and flex are both 16 minutes.
        builder.setRequiredNetworkType(JobRequest.NetworkType.METERED);
        builder = builder.setPeriodic(TimeUnit.MINUTES.toMillis(16), TimeUnit.MINUTES.toMillis(16));
        builder.setUpdateCurrent(true);
        builder.setRequirementsEnforced(true);
        builder.build().schedule();
    }

    public static void runNow()
    {
        // A one-off run that starts at once, without the periodic schedule or the network
        // requirement.
        JobRequest.Builder builder = new JobRequest.Builder("quick_buy_check").startNow();
        builder.build().schedule();
    }

}
