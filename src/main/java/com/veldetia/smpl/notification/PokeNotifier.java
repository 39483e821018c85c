/*
 * Builds and posts the app's notifications and records in a private SharedPreferences file which
 * of them were shown or interacted with. There are two kinds: localized poke notifications, which
 * all share one id, and fixed-id general alerts for top-up, expiring, quick-buy, invalid SIM and
 * roaming. A single lazily created instance holds the application context, a Gson and two poke id
 * sets, which are read from JSON when the instance is built. Every posted notification gets a
 * click broadcast and a delete broadcast to EventReceiver. checkRoaming and checkInvalidSim choose
 * between showing and clearing, and getUnseenPokes combines the two id sets with PacketManager
 * lookups.
 */
package com.veldetia.smpl.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.veldetia.smpl.dialog.InvalidSimDialogFragment;
import com.veldetia.smpl.dialog.SwapSimDialogFragment;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.EventReceiver;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.support.JsonHelper;
import com.veldetia.smpl.support.NetworkUtils;
import com.veldetia.smpl.support.NonNullStrings;
import com.veldetia.smpl.support.WrappedException;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.PokeLang;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import lk.digimore.fwd.smpl.R;

public class PokeNotifier
{
    /**
     * The static field holds only the application context (see the constructor), so no Activity is
     * retained through it. It is volatile so that a thread reading it outside the lock in
     * getInstance sees a fully constructed object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PokeNotifier instance = null;
    public final Context context;
    public final Gson gson;
    /**
     * Loaded once at construction from PREF_KEY_POKE_SHOWN; no method in this class writes it
     * back.
     */
    public NonNullStrings pokesShown;
    /**
     * Loaded once at construction from PREF_KEY_POKE_INTERACTION. savePokesInteracted persists a
     * set but does not replace this field, so the in-memory copy stays in sync only if callers
     * mutate this object or reassign it themselves.
     */
    public NonNullStrings pokesInteracted;

    private PokeNotifier(final Context context)
    {
        // The application context is stored so that a singleton created from an Activity does not
        // keep that Activity alive.
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        // gson must be assigned before these loads, because both loaders parse with this.gson.
        this.pokesShown = loadPokesShown();
        this.pokesInteracted = loadPokesInteracted();
    }

    /**
     * Double-checked locking. The unlocked read skips synchronization once the instance exists,
     * and the second read inside the lock stops two threads that both saw null from each creating
     * one. The context argument is used only by the first successful call; later calls ignore it.
     */
    public static PokeNotifier getInstance(final Context context)
    {
        PokeNotifier localInstance = PokeNotifier.instance;
        if (localInstance == null)
        {
            synchronized (PokeNotifier.class)
            {
                // This re-read is needed because another thread may have assigned the instance
                // while this one waited for the lock.
                localInstance = PokeNotifier.instance;
                if (localInstance == null)
                {
                    PokeNotifier.instance = localInstance = new PokeNotifier(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * Does nothing when the poke has no localized text. Every poke is posted under id 66554433, so
     * a new poke replaces the one on screen. Unlike showNotification, no shown flag is written to
     * preferences here.
     */
    public final void showPokeNotification(final Poke poke)
    {
        final PokeLang localizedPokeLang = poke.getLocalizedLang();
        if (!localizedPokeLang.isEmpty())
        {
            final String title = localizedPokeLang.getTitle();
            final String subtitle = localizedPokeLang.getSubtitle();
            final NotificationCompat.Builder builder = this.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_POKES");
            final String pokeId = poke.getId();
            // BidiFormatter.unicodeWrap isolates the text's direction, so right-to-left titles
            // render correctly in a left-to-right locale and vice versa.
            builder.setSmallIcon(R.drawable.ic_stat_notify_connection_play).setContentTitle(android.support.v4.text.BidiFormatter.getInstance().unicodeWrap(title)).setContentText(android.support.v4.text.BidiFormatter.getInstance().unicodeWrap(subtitle));
            builder.setTicker(title);
            Intent intent = new Intent(this.context, EventReceiver.class);
            intent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED");
            intent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", 66554433);
            intent.putExtra("com.veldetia.smpl.notification.NotificationTracker.POKE_ID", pokeId);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
            // request code. Without it, a later poke would reuse the earlier PendingIntent and the
            // click would report the previous poke's id.
            builder.setContentIntent(PendingIntent.getBroadcast(this.context, 66554433, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // the delete intent uses the paired id as request code but reports the original id
            final int pairedId = PokeNotifier.pairedId(66554433);
            intent = new Intent(this.context, EventReceiver.class);
            intent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE");
            // Applying pairedId twice maps the id back to itself, so the delete broadcast reports
            // the displayed notification id, 66554433, while its PendingIntent is registered under request
            // code 66554434. With one request code for both intents, FLAG_UPDATE_CURRENT would
            // make the click and delete PendingIntents overwrite each other.
            intent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", PokeNotifier.pairedId(pairedId));
            intent.putExtra("com.veldetia.smpl.notification.NotificationTracker.POKE_ID", pokeId);
            // FLAG_UPDATE_CURRENT is needed here for the same reason as on the click intent:
            // POKE_ID changes from one poke to the next while the request code 66554434 stays
            // fixed.
            builder.setDeleteIntent(PendingIntent.getBroadcast(this.context, pairedId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setChannelId("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_POKES");
            NotificationManagerCompat.from(this.context).notify(66554433, builder.build());
        }
    }

    /**
     * Acts only for a registered, unrestricted account; in any other state nothing is shown or
     * cleared.
     */
    public final void checkRoaming()
    {
        if (AccountManager.getInstance(this.context).isRegistered() && !AccountManager.getInstance(this.context).isRestricted())
        {
            NetworkUtils.isRoamingSupported(this.context);
            // isRoamingSupported is false only while roaming on an unsupported network: the roaming
            // notification is raised once then, and cleared once the service is usable again.
            if (!NetworkUtils.isRoamingSupported(this.context) && !this.isShown(99887766))
            {
                this.showRoamingNotification();
            }
            else if (NetworkUtils.isRoamingSupported(this.context))
            {
                // Both roaming ids are cleared, and clearing also resets their shown and
                // interaction flags. Once the isShown(99887766) flag is false again, a later
                // unsupported-roaming check raises the notification anew.
                this.clearNotification(99775533);
                this.clearNotification(99887766);
            }
        }
    }

    /**
     * showDisableQuickBuyNotification, showTopUpNotification and showExpiringNotification each
     * post under a fixed id on the general channel. Calling one again replaces its notification
     * instead of adding a second.
     */
    public final void showDisableQuickBuyNotification()
    {
        final String title = this.context.getResources().getString(R.string.notification_disable_quick_buy_title);
        final String text = this.context.getResources().getString(R.string.notification_disable_quick_buy_text);
        this.showNotification(this.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"), title, text, R.drawable.ic_stat_notify_connection_play, 12341234, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public final void showTopUpNotification()
    {
        final String title = this.context.getResources().getString(R.string.notification_top_up_title);
        final String text = this.context.getResources().getString(R.string.notification_top_up_text);
        this.showNotification(this.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"), title, text, R.drawable.ic_stat_notify_connection_attention, 45674567, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public final void showExpiringNotification()
    {
        final String title = this.context.getResources().getString(R.string.notification_expiring_title);
        final String text = this.context.getResources().getString(R.string.notification_expiring_text);
        this.showNotification(this.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"), title, text, R.drawable.ic_stat_notify_connection_attention, 11223344, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    /**
     * Applies only to registered, unrestricted accounts. Unlike checkRoaming, it does not consult
     * isShown, so the invalid-SIM notification is re-posted on every call while either dialog
     * reports it should show.
     */
    public final void checkInvalidSim()
    {
        if (AccountManager.getInstance(this.context).isRegistered() && !AccountManager.getInstance(this.context).isRestricted())
        {
            if (InvalidSimDialogFragment.shouldShow(this.context) || SwapSimDialogFragment.shouldShow(this.context))
            {
                this.showInvalidSimNotification();
            }
            else
            {
                // Clearing cancels the notification and resets its preference flags when neither
                // dialog applies.
                this.clearNotification(33221100);
            }
        }
    }

    public final void showInvalidSimNotification()
    {
        final String title = this.context.getString(R.string.dialog_default_title);
        final String text = this.context.getString(R.string.notification_invalid_sim_text);
        this.showNotification(this.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"), title, text, R.drawable.ic_stat_notify_connection_attention, 33221100, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    public final void showRoamingNotification()
    {
        final String title = this.context.getString(R.string.notification_roaming_title);
        final String text = this.context.getString(R.string.notification_roaming_text);
        this.showNotification(this.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"), title, text, R.drawable.ic_stat_notify_connection_attention, 99887766, "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
    }

    /**
     * Reads the flag under shownKey. Any id outside that key table falls to the same default key,
     * so unrecognized ids share one flag.
     */
    public final boolean isShown(final int notificationId)
    {
        return getPreferences(this.context).getBoolean(shownKey(notificationId), false);
    }

    public final boolean hasInteracted(final int notificationId)
    {
        return getPreferences(this.context).getBoolean(interactionKey(notificationId), false);
    }

    /**
     * Preferences are written only when at least one flag was actually true, which avoids an empty
     * apply. The system notification is cancelled in every case, even when no flag was set.
     */
    public final void clearNotification(final int notificationId)
    {
        boolean edited = false;
        SharedPreferences.Editor editor = PokeNotifier.getPreferences(this.context).edit();
        if (this.isShown(notificationId))
        {
            editor.putBoolean(shownKey(notificationId), false);
            edited = true;
        }
        if (this.hasInteracted(notificationId))
        {
            editor.putBoolean(interactionKey(notificationId), false);
            edited = true;
        }
        if (edited)
        {
            editor.apply();
        }
        NotificationManagerCompat.from(this.context).cancel(notificationId);
    }

    /**
     * Maps each of the eight general notification ids to its own shown-flag key. The poke id
     * 66554433 and the partner ids are absent from the table, so they get the default key.
     */
    private static String shownKey(final int notificationId)
    {
        String key = "";
        switch (notificationId)
        {
            case 22223333:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REWARDS_SHOWN";
                break;
            case 22223344:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REFUNDS_SHOWN";
                break;
            case 11223344:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_PACKET_EXPIRING_SHOWN";
                break;
            case 45674567:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_TOP_UP_SHOWN";
                break;
            case 12341234:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_DISABLE_QUICK_BUY_SHOWN";
                break;
            case 99775533:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_EU_ROAM_SHOWN";
                break;
            case 99887766:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_ROAM_SHOWN";
                break;
            case 33221100:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_APP_DISABLED_SHOWN";
                break;
        }
        return key;
    }

    /**
     * Same id table as shownKey, but it yields interaction-flag keys. It is public, unlike
     * shownKey. hasInteracted and clearNotification read and reset these keys.
     */
    public static String interactionKey(final int id)
    {
        String key = "";
        switch (id)
        {
            case 22223333:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REWARDS_INTERACTION";
                break;
            case 22223344:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_REFUNDS_INTERACTION";
                break;
            case 11223344:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_PACKET_EXPIRING_INTERACTION";
                break;
            case 45674567:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_TOP_UP_INTERACTION";
                break;
            case 12341234:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_DISABLE_QUICK_BUY_INTERACTION";
                break;
            case 99775533:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_EU_ROAM_INTERACTION";
                break;
            case 99887766:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_ROAM_INTERACTION";
                break;
            case 33221100:
                key = "com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_APP_DISABLED_INTERACTION";
                break;
        }
        return key;
    }

    /**
     * Builds the click and delete intents and marks the id as shown before posting. Example for id
     * 45674567: the click PendingIntent uses request code 45674567, while the delete PendingIntent
     * uses 45674568 and carries NOTIFICATION_ID 45674567.
     */
    public final void showNotification(final NotificationCompat.Builder builder, final String title, final String text, final int icon, final int id, final String channel_id)
    {
        builder.setSmallIcon(icon).setContentTitle(android.support.v4.text.BidiFormatter.getInstance().unicodeWrap(title)).setContentText(android.support.v4.text.BidiFormatter.getInstance().unicodeWrap(text));
        builder.setTicker(title);
        Intent intent = new Intent(this.context, EventReceiver.class);
        intent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED");
        intent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", id);
        // Flags 0 return any existing PendingIntent with the same request code and action
        // unchanged. That is enough here, because the only extra is the id, which is fixed for
        // each request code.
        builder.setContentIntent(PendingIntent.getBroadcast(this.context, id, intent, 0));
        // the delete intent uses the paired id as request code but reports the original id
        final int pairedId = PokeNotifier.pairedId(id);
        intent = new Intent(this.context, EventReceiver.class);
        intent.setAction("com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE");
        intent.putExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", PokeNotifier.pairedId(pairedId));
        builder.setDeleteIntent(PendingIntent.getBroadcast(this.context, pairedId, intent, 0));
        builder.setChannelId(channel_id);
        // The flag is written only when it is not already set, so repeated posts of the same id
        // don't trigger redundant preference writes.
        if (!this.isShown(id))
        {
            SharedPreferences.Editor editor = PokeNotifier.getPreferences(this.context).edit();
            editor.putBoolean(shownKey(id), true);
            editor.apply();
        }
        NotificationManagerCompat.from(this.context).notify(id, builder.build());
    }

    /**
     * Auto-cancel removes the notification when it is tapped. VISIBILITY_PUBLIC shows the full
     * content on a secure lock screen. The accent color tints the small icon.
     */
    public final NotificationCompat.Builder createChannelBuilder(final String channelId)
    {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId);
        builder.setAutoCancel(true);
        builder.setColor(android.support.v4.content.ContextCompat.getColor(this.context, R.color.accent));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder;
    }

    // maps a notification id to its partner id and back; 0 for unknown ids
    private static int pairedId(final int id)
    {
        // Each known id pairs with id + 1, and the pairs are mutual, so applying the method twice
        // returns the input. For example, 99887766 gives 99887767, which gives 99887766 again. Any
        // id not listed yields 0.
        int pairedId = 0;
        switch (id)
        {
            case 22223333:
                pairedId = 22223334;
                break;
            case 22223334:
                pairedId = 22223333;
                break;
            case 22223344:
                pairedId = 22223345;
                break;
            case 22223345:
                pairedId = 22223344;
                break;
            case 66554433:
                pairedId = 66554434;
                break;
            case 66554434:
                pairedId = 66554433;
                break;
            case 11223344:
                pairedId = 11223345;
                break;
            case 11223345:
                pairedId = 11223344;
                break;
            case 45674567:
                pairedId = 45674568;
                break;
            case 45674568:
                pairedId = 45674567;
                break;
            case 12341234:
                pairedId = 12341235;
                break;
            case 12341235:
                pairedId = 12341234;
                break;
            case 99775533:
                pairedId = 99775534;
                break;
            case 99775534:
                pairedId = 99775533;
                break;
            case 99887766:
                pairedId = 99887767;
                break;
            case 99887767:
                pairedId = 99887766;
                break;
            case 33221100:
                pairedId = 33221101;
                break;
            case 33221101:
                pairedId = 33221100;
                break;
        }
        return pairedId;
    }

    public static SharedPreferences getPreferences(final Context context)
    {
        // The file is named after the package name plus ".NotificationTracker" and is opened in
        // MODE_PRIVATE. The method is static, so callers without an instance read the same file.
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".NotificationTracker", Context.MODE_PRIVATE);
    }

    /**
     * An empty stored string leaves the default empty set. So does a WrappedException from
     * parsing, so corrupt stored JSON is silently treated as if no pokes had been shown.
     */
    private NonNullStrings loadPokesShown()
    {
        NonNullStrings pokes = new NonNullStrings();
        final String jsonString = getPreferences(this.context).getString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_SHOWN", "");
        if (!jsonString.equals(""))
        {
            try
            {
                pokes = JsonHelper.fromJson(this.gson, jsonString, NonNullStrings.class);
            }
            catch (WrappedException ignored)
            {
            }
        }
        return pokes;
    }

    /**
     * If serialization throws, json stays empty and that empty string is stored.
     * loadPokesInteracted later reads it as an empty set, so a failed save erases the stored
     * interactions.
     */
    public final void savePokesInteracted(final NonNullStrings pokesInteracted)
    {
        String json = "";
        try
        {
            json = JsonHelper.toJson(this.gson, pokesInteracted, pokesInteracted.getClass());
        }
        catch (WrappedException ignored)
        {
        }
        final SharedPreferences.Editor editor = getPreferences(this.context).edit();
        editor.putString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_INTERACTION", json);
        editor.apply();
    }

    private NonNullStrings loadPokesInteracted()
    {
        NonNullStrings pokes = new NonNullStrings();
        final String jsonString = getPreferences(this.context).getString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_INTERACTION", "");
        if (!jsonString.equals(""))
        {
            try
            {
                pokes = JsonHelper.fromJson(this.gson, jsonString, NonNullStrings.class);
            }
            catch (WrappedException ignored)
            {
            }
        }
        return pokes;
    }

    /**
     * Returns pokes whose ids were shown but not interacted with, in the order
     * pokesShown.getNonNull yields them. Each id is looked up through PacketManager, and pokes
     * that come back empty are dropped. For example, with shown ids {a, b, c} and interacted {b},
     * only a and c are looked up.
     */
    public final List<Poke> getUnseenPokes()
    {
        final List<Poke> pokes = new ArrayList<Poke>();
        for (final String id : this.pokesShown.getNonNull())
        {
            if (!this.pokesInteracted.contains(id))
            {
                final Poke poke = PacketManager.getInstance(this.context).getPokeById(id);
                if (!poke.isEmpty())
                {
                    pokes.add(poke);
                }
            }
        }
        return pokes;
    }
}
