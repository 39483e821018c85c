/*
 * Fires one kind of notification per job run, chosen by an integer id carried in the job's extras.
 * scheduleNotification stores the id and starts the job at once; onRunJob reads it back and acts
 * only for a registered, unrestricted account. For one id the job checks a do-not-disturb period
 * from configuration. Inside that period the job reschedules itself to the period's end; outside
 * it, the highest-priority poke not yet shown is picked, recorded in preferences and shown.
 */
package com.veldetia.smpl.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.startup.AppStartupInitializer;
import com.veldetia.smpl.support.DateFormatter;
import com.veldetia.smpl.support.JsonHelper;
import com.veldetia.smpl.support.NonNullStrings;
import com.veldetia.smpl.support.StringArrayUtils;
import com.veldetia.smpl.support.WrappedException;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lk.digimore.fwd.smpl.R;

import org.joda.time.DateTime;

/**
 * A job that fires a certain type of timed notification.
 * Each run should specify {@link #NOTIFICATION_ID} extra containing the notification id to fire.
 */
public final class TimedNotificationJob extends Job {

    private static final String NOTIFICATION_ID = "com.veldetia.smpl.jobs.FireTimedNotification.NOTIFICATION_ID";
    /**
     * Width of the execution window for a reschedule: it closes 30 minutes after the delay.
     */
    private static long windowMillis = (TimeUnit.MINUTES.toMillis(30));
    /**
     * Used when the extras hold no Integer under NOTIFICATION_ID; 0 matches no case, so such a run
     * shows nothing.
     */
    private static int defaultNotificationId = 0;

    /**
     * Creates and starts a timed notification job
     *
     * @param notificationId the id of the notification to fire
     */
    public static void scheduleNotification(final int notificationId)
    {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // The id travels in the persistable extras, so it is still there when the job runs.
        extras.putInt(NOTIFICATION_ID, notificationId);

        //noinspection UnnecessaryLocalVariable
        JobRequest.Builder builder = new JobRequest.Builder("fire_timed_notification")
                .setExtras(extras)
                .startNow();
        builder.build().schedule();
    }

    @Override
    protected final Result onRunJob(final Params params)
    {
        PersistableBundleCompat extras = params.getExtras();
        int notificationId = defaultNotificationId;

        Object val = extras.get(NOTIFICATION_ID);
        // Only an Integer is accepted; a missing value or any other type keeps the default.
        if (val instanceof Integer)
        {
            notificationId = (Integer) val;
        }

        Context context = getContext().getApplicationContext();
        // Initialization comes before the singletons below are used.
        AppStartupInitializer.initialize(context);

        if (!AccountManager.getInstance(context).isRestricted() &&
            AccountManager.getInstance(context).isRegistered())
        {
            switch (notificationId)
            {
                case 11223344:
                    PokeNotifier.getInstance(context).showExpiringNotification();
                    break;
                case 12341234:
                    PokeNotifier.getInstance(context).showDisableQuickBuyNotification();
                    break;
                case 22223333:
                {
                    PokeNotifier rewardsNotifier = PokeNotifier.getInstance(context);
                    String title = rewardsNotifier.context.getResources().getString(R.string.notification_rewards_title);
                    String text = rewardsNotifier.context.getResources().getString(R.string.notification_rewards_text);
                    // The rewards and refunds cases build their notification here on the general
                    // channel and pass their own case value as the notification id.
                    rewardsNotifier.showNotification(rewardsNotifier.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                                                     title, text, R.drawable.ic_stat_notify_connection_play, 22223333,
                                                     "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
                    break;
                }
                case 22223344:
                {
                    PokeNotifier refundsNotifier = PokeNotifier.getInstance(context);
                    String title = refundsNotifier.context.getResources().getString(R.string.notification_refunds_title);
                    String text = refundsNotifier.context.getResources().getString(R.string.notification_refunds_text);
                    refundsNotifier.showNotification(refundsNotifier.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                                                     title, text, R.drawable.ic_stat_notify_connection_play, 22223344,
                                                     "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
                    break;
                }
                case 45674567:
                    PokeNotifier.getInstance(context).showTopUpNotification();
                    break;
                case 66554433:
                {
                    // inside the do-not-disturb period the job is rescheduled to its end,
                    // otherwise the highest priority unseen poke is shown
                    PokeNotifier notifier = PokeNotifier.getInstance(context);
                    Context notifierContext = notifier.context;
                    String startTime = (String) ConfigReader.getInstance(notifierContext).getValue(R.string.dnd_mode_start_time, ConfigReader.ResourceType.string);
                    String endTime = (String) ConfigReader.getInstance(notifierContext).getValue(R.string.dnd_mode_end_time, ConfigReader.ResourceType.string);
                    int hourStart = DateFormatter.parseHour(startTime);
                    int minuteStart = DateFormatter.parseMinute(startTime);
                    int hourEnd = DateFormatter.parseHour(endTime);
                    int minuteEnd = DateFormatter.parseMinute(endTime);
                    // Start and end come from configuration strings split into hour and minute,
                    // and isWithinWindow checks the current time against them.
                    boolean insideWindow = DateFormatter.isWithinWindow(DateTime.now(), hourStart, hourEnd, minuteStart, minuteEnd);
                    if (insideWindow)
                    {
                        String rescheduleTime = (String) ConfigReader.getInstance(notifier.context).getValue(R.string.dnd_mode_end_time, ConfigReader.ResourceType.string);
                        int rescheduleHour = DateFormatter.parseHour(rescheduleTime);
                        int rescheduleMinute = DateFormatter.parseMinute(rescheduleTime);
                        // The window opens after delayMillis and closes windowMillis later; if
                        // millisUntilNext gives two hours, the job may run between two hours and
                        // two and a half hours from now.
                        @SuppressWarnings({"SpellCheckingInspection", "UnnecessaryLocalVariable"}) long delayMillis = DateFormatter.millisUntilNext(DateTime.now(), rescheduleHour, rescheduleMinute, System.currentTimeMillis());

                        PersistableBundleCompat rescheduleExtras = new PersistableBundleCompat();
                        // The same id is stored, so the rerun lands in this branch and checks the
                        // period again.
                        rescheduleExtras.putInt(NOTIFICATION_ID, 66554433);
                        JobRequest.Builder builder = new JobRequest.Builder("fire_timed_notification").setExtras(rescheduleExtras)
                                .setExecutionWindow(delayMillis, windowMillis + delayMillis);
                        // The tag matches scheduleNotification's, so this replaces any pending
                        // request with that tag, whatever id it carries.
                        builder.setUpdateCurrent(true);
                        builder.setRequirementsEnforced(true);
                        builder.build().schedule();
                    }
                    else
                    {
                        //show other pokes
                        if (notifier.getUnseenPokes().isEmpty())
                        {
                            PacketManager packetManager = PacketManager.getInstance(notifier.context);
                            String[] shownIds = notifier.pokesShown.getNonNull();
                            Poke topPoke = new Poke();
                            List<Poke> unshownPokes = new ArrayList<>();
                            for (Poke poke : packetManager.pokes)
                            {
                                // A poke is skipped only when its id exactly matches an entry in
                                // the shown list.
                                if (!StringArrayUtils.containsExact(shownIds, poke.getId()))
                                {
                                    unshownPokes.add(poke);
                                }
                            }
                            for (Poke poke : unshownPokes)
                            {
                                // Starts from an empty Poke, and only notification pokes with a
                                // strictly higher priority replace it, so on a tie the earlier
                                // poke wins.
                                if (poke.showInNotification() && poke.getPriority() > topPoke.getPriority())
                                {
                                    topPoke = poke;
                                }
                            }
                            if (!topPoke.isEmpty())
                            {
                                // The poke is marked shown and the whole list saved as JSON before
                                // it is displayed, so the next run skips it.
                                notifier.pokesShown.add(topPoke.getId());
                                NonNullStrings shownPokes = notifier.pokesShown;
                                String shownJson = "";
                                try
                                {
                                    shownJson = JsonHelper.toJson(notifier.gson, shownPokes, shownPokes.getClass());
                                }
                                catch (WrappedException ignored)
                                {
                                    // an empty value is stored instead
                                }
                                SharedPreferences.Editor editor = PokeNotifier.getPreferences(notifier.context).edit();
                                editor.putString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_SHOWN", shownJson);
                                editor.apply();
                                notifier.showPokeNotification(topPoke);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return Result.SUCCESS;
    }

}
