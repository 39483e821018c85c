/*
 * Registers the general and poke notification channels with the system NotificationManager, each
 * at default importance and named from string resources.
 */
package com.veldetia.smpl.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import lk.digimore.fwd.smpl.R;

/**
 * Creates the notification channels that PokeNotifier's builders post to (Android O and above).
 */
public final class NotificationChannels {

    /**
     * Changing these ids makes the system treat them as new channels, and the old channels keep
     * their user settings.
     */
    public static final String CHANNEL_ID_GENERAL = "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL";
    public static final String CHANNEL_ID_POKES = "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_POKES";

    /**
     * TargetApi only silences the lint check: NotificationChannel exists from API 26, so callers
     * must check the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void create(Context context) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null manager means no channels are created, and nothing reports it.
        if (notificationManager != null) {
            // Re-creating an existing id keeps a single channel and can update its name, so create
            // can run on every start.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_GENERAL,
                    context.getString(R.string.notification_channel_general_name), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_POKES,
                    context.getString(R.string.notification_channel_pokes_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
