/*
 * Runs PokeNotifier's roaming check and its invalid-SIM check on a recurring job. Every run
 * reports success.
 */
package com.veldetia.smpl.jobs;

import android.content.Context;

import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.startup.AppStartupInitializer;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * A periodic job that runs the roaming and SIM notification checks.
 */
public final class PeriodicNotificationJob extends Job {

    @Override
    protected final Result onRunJob(final Params params)
    {
        Context context = getContext().getApplicationContext();
        // Startup initialization runs before the notifier is used, so the app is initialized even
        // when this job is what started the process.
        AppStartupInitializer.initialize(context);
        PokeNotifier.getInstance(context).checkRoaming();
        PokeNotifier.getInstance(context).checkInvalidSim();
        return Result.SUCCESS;
    }

    public static void schedule()
    {
        // Interval and flex are both 16 minutes; setUpdateCurrent replaces a request already
        // scheduled with this tag instead of adding a second one.
        @SuppressWarnings("UnnecessaryLocalVariable") JobRequest.Builder builder = new JobRequest.Builder("fire_periodic_notification").setPeriodic(TimeUnit.MINUTES.toMillis(16), TimeUnit.MINUTES.toMillis(16));
        builder.setUpdateCurrent(true);
        builder.build().schedule();
    }

}
