/*
 * Maps job tags to new job instances when the android-job library runs a request with that tag.
 * The strings must match the tags used when scheduling, such as "quick_buy_check" in
 * QuickBuyCheckJob.
 */
package com.veldetia.smpl.jobs;

import com.veldetia.smpl.net.ClientNetworkJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public final class AppJobCreator implements JobCreator {

    @Override
    public final Job create(String tag)
    {
        switch (tag)
        {
            case "upload_traffic_logs":
                return new TrafficUploadJob();
            case "fire_periodic_notification":
                return new PeriodicNotificationJob();
            case "fire_timed_notification":
                return new TimedNotificationJob();
            case "quick_buy_check":
                return new QuickBuyCheckJob();
            case "network_requests":
                return new ClientNetworkJob();
            default:
                // Any other tag gives null, so this creator makes no job for it.
                return null;
        }
    }

}
