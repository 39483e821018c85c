/*
 * Turns system broadcasts, packet alarms, SMS, install-referrer data and notification clicks or
 * dismissals into EventBus events, ClientNetworkJob requests and notification or activity
 * launches. onReceive switches on the intent action, and each case works through shared singletons
 * such as PacketManager, PokeNotifier, RegistrationManager and AccountManager, so their state must
 * already be usable when a broadcast arrives. Boot and package-replace broadcasts go through
 * initializeApp, which restarts background work before anything else runs. Notification tracker
 * actions end by writing an interaction flag to PokeNotifier's preferences, and the locale-change
 * case reads that interaction state to decide which notifications to rebuild.
 */
package com.veldetia.smpl.interaction;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.BidiFormatter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.event.SubscriptionEvent;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.registration.RegistrationFunnel;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.startup.AppStartupInitializer;
import com.veldetia.smpl.support.StringArrayUtils;
import com.veldetia.smpl.support.CurrencyFormatter;
import com.veldetia.smpl.support.DeviceInfoProvider;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.NetworkUtils;
import com.veldetia.smpl.support.PeriodUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lk.digimore.fwd.smpl.R;

/**
 * Handles system broadcasts, packet alarms and notification actions and
 * forwards them as app events and network jobs.
 */
public class EventReceiver extends BroadcastReceiver {

    /**
     * Dispatches on the action string, and each case returns after one block of work. Actions not
     * listed fall through the switch and are ignored, so a new broadcast needs both a case here
     * and a matching registration or filter elsewhere.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts can arrive without an intent or an action, and the string switch below would
        // throw on a null action, so both are rejected first.
        if (intent == null) return;

        final String action = intent.getAction();
        if (action == null) return;

        switch (action) {

            // After a reboot, scheduled work and services are not running, so initializeApp
            // restarts them.
            case Intent.ACTION_BOOT_COMPLETED: {
                //restart jobs
                initializeApp(context);
                break;
            }

            case Intent.ACTION_MY_PACKAGE_REPLACED: {
                //restart jobs
                initializeApp(context);
                //send update event
                final DeviceInfo deviceInfo = DeviceInfoProvider.collectDeviceInfo(context);
                // The update payload uses device info collected at this moment, so the server sees
                // values from after the package replacement rather than cached ones.
                ClientNetworkJob.scheduleWithPayload("com.veldetia.smpl.net.ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE",
                        new InteractionModels.DeviceHolder(deviceInfo));

                break;
            }

            case Intent.ACTION_SCREEN_ON: {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.SCREEN_ON));
                break;
            }

            case Intent.ACTION_USER_PRESENT: {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.SCREEN_UNLOCK));
                break;
            }

            // Screen-off and power-connected are both used as moments to queue a log upload, next
            // to the device event.
            case Intent.ACTION_SCREEN_OFF: {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.SCREEN_OFF));
                ClientNetworkJob.schedule("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                break;
            }

            case Intent.ACTION_POWER_CONNECTED: {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.POWER_PLUGGED));
                ClientNetworkJob.schedule("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                break;
            }

            // Two events are posted for one broadcast: a generic connectivity change first, then
            // exactly one of wifi connected or disconnected, taken from NetworkUtils at the time
            // of the broadcast.
            case ConnectivityManager.CONNECTIVITY_ACTION: {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.CONNECTIVITY_CHANGED));
                EventBus.getDefault().post(new DeviceEvent(NetworkUtils.isWifiConnected(context)
                        ? DeviceEvent.DeviceEventType.WIFI_CONNECTED
                        : DeviceEvent.DeviceEventType.WIFI_DISCONNECTED));
                break;
            }

            // The action is matched by its literal string rather than a platform constant.
            case "android.intent.action.SIM_STATE_CHANGED": {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.SIM_CHANGED));
                break;
            }

            case Intent.ACTION_LOCALE_CHANGED: {
                EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.LOCALE_CHANGED));

                // re-show notifications that are still pending so they pick up the new language
                PokeNotifier notifier = PokeNotifier.getInstance(context);
                // Each block checks one notification id; only notifications that are currently
                // shown and not yet interacted with are rebuilt, so they pick up strings from the
                // new locale.
                if (notifier.isShown(33221100) && !notifier.hasInteracted(33221100)) {
                    notifier.showInvalidSimNotification();
                }

                if (notifier.isShown(11223344) && !notifier.hasInteracted(11223344)) {
                    notifier.showExpiringNotification();
                }

                // This notification is built inline rather than by a notifier helper: title and
                // text both depend on whether PacketManager reports active packets.
                if (notifier.isShown(99775533) && !notifier.hasInteracted(99775533)) {
                    PacketManager manager = PacketManager.getInstance(notifier.context);
                    boolean hasActive = manager.hasActivePackets();
                    String title;
                    if (hasActive) {
                        title = notifier.context.getString(R.string.notification_eu_roaming_active_packet_title);
                    } else {
                        title = notifier.context.getString(R.string.notification_eu_roaming_no_active_packet_title);
                    }
                    // Stays empty when packets are reported active but getCurrentActivePacket
                    // returns null, so the notification is re-shown with a title and no text.
                    String text = "";
                    if (hasActive) {

                        ActivePacket activePacket = manager.getCurrentActivePacket();

                        if (activePacket != null) {
                            // The fup value is multiplied by 1000 and then scaled as a byte count,
                            // so the packet's value is read as thousands of bytes.
                            long fip = activePacket.getFup() * 1000L;
                            String fipStr;
                            // Index order matches the scaling steps: each step of the loops below
                            // moves one position along this list, from bytes up to petabytes.
                            ArrayList<String> byteTypes = new ArrayList<>();
                            byteTypes.add("byteShort");
                            byteTypes.add("kilobyteShort");
                            byteTypes.add("megabyteShort");
                            byteTypes.add("gigabyteShort");
                            byteTypes.add("terabyteShort");
                            byteTypes.add("petabyteShort");

                            // Both branches produce a localized string made of a number and a
                            // unit. The first uses the framework's fileSizeSuffix and unit strings
                            // with sign handling and RTL wrapping, and the legacy branch builds
                            // the same pieces without them.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                // The magnitude is scaled and the sign is put back when
                                // formatting, so a negative value gets the same unit as its
                                // absolute value.
                                boolean negative = fip < 0L;
                                float cFip = negative ? -fip : fip;
                                int idx = 0;
                                long mult = 1L;

                                // The loop runs at most five times, so idx stops at 5 (petabytes).
                                // Example: fup 1500 gives 1,500,000; this becomes 1500 with idx 1,
                                // then 1.5 with idx 2, and 1.5 is not above 900, so the unit is
                                // megabytes.
                                for (int i = 1; i < byteTypes.size(); i++) {
                                    if (cFip > 900.0F) //unit cutoff
                                    {
                                        idx++;
                                        mult *= 1000L;
                                        cFip /= 1000.0F;
                                    }
                                }

                                // Two decimals are used only for scaled values under 100, and
                                // plain bytes always get none. Continuing the example, mult is
                                // 1,000,000 and 1.5 is below 100, so the value is "1.50"; 250 kB
                                // would print as "250".
                                String value = String.format(mult != 1L && !(cFip >= 100.0F) ? "%.2f" : "%.0f",
                                        negative ? -cFip : cFip);
                                // Unit names and the fileSizeSuffix pattern are looked up by name
                                // in the platform's own "android" string resources, so they follow
                                // the system language rather than the app's resources.
                                Resources resources = Resources.getSystem();
                                String unitName = resources.getString(resources.getIdentifier(byteTypes.get(idx), "string", "android"));
                                fipStr = resources.getString(resources.getIdentifier("fileSizeSuffix", "string", "android"),
                                        value, unitName);
                                // keep number and unit in order for right-to-left locales
                                if (TextUtils.getLayoutDirectionFromLocale(manager.context.getResources()
                                        .getConfiguration().locale) == View.LAYOUT_DIRECTION_RTL) {
                                    fipStr = BidiFormatter.getInstance(true).unicodeWrap(fipStr);
                                }
                            } else {

                                // Uses the same decimal base and the same 900 cutoff (0.9 × 1000)
                                // as the branch above.
                                int baseByte = 1000;

                                float cFip = fip;
                                int idx = 0;

                                // Values below one stay at byte level with two decimals, so 0
                                // prints as "0.00" followed by the byte unit.
                                if (cFip < 1) //byte cutoff
                                {
                                    fipStr = String.format("%." + 2 + "f", cFip);
                                } else {
                                    // Example: fip 250,000 becomes 250 with idx 1 after one step,
                                    // because 250 is not above 900, and the precision rule below
                                    // prints it as "250" kilobytes.
                                    for (int i = 1; i < byteTypes.size(); i++) {
                                        if (cFip > baseByte * 0.9)//unit cutoff
                                        {
                                            cFip /= baseByte;
                                            idx++;
                                        }
                                    }
                                    //remove decimal cutoff above 100
                                    int precision = 2;
                                    if (cFip >= 100) {
                                        precision = 0;
                                    }
                                    fipStr = String.format("%." + precision + "f", cFip);
                                }

                                Resources resources = Resources.getSystem();
                                int resID = resources.getIdentifier(byteTypes.get(idx), "string", "android");
                                // The resource key at idx is replaced in place by its localized
                                // name, and then the list entry is passed as the unit argument.
                                byteTypes.set(idx, resources.getString(resID));

                                fipStr = resources.getString(resources.getIdentifier("fileSizeSuffix", "string", "android"),
                                        fipStr, byteTypes.get(idx));

                            }

                            DatabaseHelper dh = DatabaseHelper.getInstance(manager.context);
                            // The roaming rate's unit is stored as a code string. The switch maps
                            // it, without regard to case, to the platform's short unit name, so
                            // "mb" and "MB" both become the megabyte label.
                            String roamingUnit = dh.getRoamingRate().getUnit();

                            String unit;
                            int resID;
                            switch (roamingUnit.toUpperCase()) {
                                case "KB":
                                    resID = Resources.getSystem().getIdentifier("kilobyteShort", "string", "android");
                                    unit = Resources.getSystem().getString(resID);
                                    break;

                                case "MB":
                                    resID = Resources.getSystem().getIdentifier("megabyteShort", "string", "android");
                                    unit = Resources.getSystem().getString(resID);
                                    break;

                                case "GB":
                                    resID = Resources.getSystem().getIdentifier("gigabyteShort", "string", "android");
                                    unit = Resources.getSystem().getString(resID);
                                    break;

                                case "TB":
                                    resID = Resources.getSystem().getIdentifier("terabyteShort", "string", "android");
                                    unit = Resources.getSystem().getString(resID);
                                    break;

                                case "PB":
                                    resID = Resources.getSystem().getIdentifier("petabyteShort", "string", "android");
                                    unit = Resources.getSystem().getString(resID);
                                    break;

                                // Unknown unit codes share the byte case, so any value other than
                                // KB, MB, GB, TB or PB is shown as bytes.
                                case "B":
                                default:
                                    resID = Resources.getSystem().getIdentifier("byteShort", "string", "android");
                                    unit = Resources.getSystem().getString(resID);
                                    break;
                            }
                            // getInstance is called for its effect before the static formatDecimal
                            // is used, and its return value is discarded.
                            CurrencyFormatter.getInstance(manager.context);
                            String roamingRate = CurrencyFormatter.formatDecimal(dh.getRoamingRate().getCost());
                            String currencySymbol = manager.context.getString(R.string.currency);
                            // The format's arguments are, in order: the scaled fair-use amount,
                            // the formatted roaming cost, the currency symbol and the roaming unit
                            // name.
                            text = String.format(manager.context.getString(R.string.notification_eu_roaming_active_packet_text), fipStr, roamingRate, currencySymbol, unit);
                        }
                    } else {
                        text = notifier.context.getString(R.string.notification_eu_roaming_no_active_packet_text);
                    }
                    // The general channel id string is used twice, once to build the
                    // channel-specific builder and once as the channel argument of the
                    // notification.
                    notifier.showNotification(notifier.createChannelBuilder("com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL"),
                            title, text, R.drawable.ic_stat_notify_connection_attention, 99775533,
                            "com.veldetia.smpl.notification.NotificationChannelInitializer.CHANNEL_ID_GENERAL");
                }

                if (notifier.isShown(99887766) && !notifier.hasInteracted(99887766)) {
                    notifier.showRoamingNotification();
                }

                if (notifier.isShown(12341234) && !notifier.hasInteracted(12341234)) {
                    notifier.showDisableQuickBuyNotification();
                }

                if (notifier.isShown(45674567) && !notifier.hasInteracted(45674567)) {
                    notifier.showTopUpNotification();
                }

                // For this id the notification is not shown directly; TimedNotificationJob is
                // asked to schedule it again.
                if (notifier.isShown(22223333) && !notifier.hasInteracted(22223333)) {
                    TimedNotificationJob.scheduleNotification(22223333);
                }

                if (notifier.isShown(45674567) && !notifier.hasInteracted(45674567)) {
                    notifier.showTopUpNotification();
                }

                // Pokes the notifier lists as unseen are re-posted as well, one notification each.
                for (Poke poke : notifier.getUnseenPokes()) {
                    notifier.showPokeNotification(poke);
                }
                break;
            }

            // Closing system dialogs, for example with the home or recents key, is forwarded as a
            // request to close the purchase dialog.
            case Intent.ACTION_CLOSE_SYSTEM_DIALOGS: {
                EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.CLOSE_PURCHASE_DIALOG));
                break;
            }

            // The expiring alarm posts the subscription state and queues a timed notification
            // under the same id that a later expiry clears.
            case "expiringIntentAction": {
                EventBus.getDefault().post(new SubscriptionEvent(SubscriptionEvent.SubscriptionState.EXPIRING));
                TimedNotificationJob.scheduleNotification(11223344);
                break;
            }

            case "expiredIntentAction": {
                PacketManager packetManager = PacketManager.getInstance(context);
                //clear the poked packages
                ForegroundWatcher.INSTANCE.clearPokedPackages();
                // With no active packets there is nothing to expire, so nothing is posted and
                // nothing is stored.
                if (!packetManager.activePacketInfo.getActivePackets().isEmpty()) {
                    ActivePacket activePacket = packetManager.getCurrentActivePacket();
                    // Only the current packet can be removed, and only once the device clock plus
                    // timeOffset reaches activation plus duration. Example: activation at A with a
                    // 30-day duration is removed at A + 30 days or later.
                    if (activePacket != null && System.currentTimeMillis() + packetManager.timeOffset >= PeriodUtils.parseMillis(activePacket.getActivation()) +
                            PeriodUtils.durationMillis(activePacket)) {
                        packetManager.activePacketInfo.getActivePackets().remove(activePacket);
                    }
                    // The fallback list decides the state to report once the last active packet is
                    // gone: EXPIRED when it is empty, FALLBACK when it is not.
                    if (packetManager.activePacketInfo.getActivePackets().isEmpty()) {
                        if (packetManager.activePacketInfo.getFallbackPackets().isEmpty()) {
                            EventBus.getDefault().post(new SubscriptionEvent(SubscriptionEvent.SubscriptionState.EXPIRED));
                        } else {
                            EventBus.getDefault().post(new SubscriptionEvent(SubscriptionEvent.SubscriptionState.FALLBACK));
                        }
                        PokeNotifier.getInstance(packetManager.context).clearNotification(11223344);
                        // AlarmManager cancels by matching an equal PendingIntent, so this removes
                        // an alarm set with request code 0 and an equal expiringIntent.
                        packetManager.alarmManager.cancel(PendingIntent.getBroadcast(packetManager.context, 0, packetManager.expiringIntent, 0));
                    } else {
                        // Packets are still active, so the expiry alarm is armed again; this also
                        // covers the alarm firing before the current packet has actually run out.
                        packetManager.scheduleExpiredAlarm();
                    }
                    // Persists the packet list after any removal, so the change survives a restart
                    // of the process.
                    packetManager.storeActiveInfo();
                }
                break;
            }

            case "com.veldetia.smpl.notification.NotificationTracker.ACTION_NOTIFY_POKE_AFTER_DND": {
                EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.NOTIFY_POKE_AFTER_DND));
                break;
            }

            case "com.android.vending.INSTALL_REFERRER": {

                // The attribution library gets the same intent first, and then the referrer is
                // parsed here on its own.
                AdjustReferrerReceiver adjust = new AdjustReferrerReceiver();
                adjust.onReceive(context, intent);

                RegistrationManager registrationManager = RegistrationManager.getInstance(context);
                String referrer = intent.getStringExtra("referrer");
                try {
                    if (referrer != null && !referrer.isEmpty()) {
                        // The referrer is read as an ampersand-separated list of key=value pairs.
                        // Example: "utm_source=fwdsmpl&utm_campaign=ABC" gives a map with both
                        // keys and sets referrerCode to "ABC".
                        String[] referrerValues = referrer.split("&");
                        HashMap<String, String> referrerMap = new HashMap<>(referrerValues.length);
                        for (String referrerValue : referrerValues) {
                            String[] referrerSplit = referrerValue.split("=");
                            // Pairs without an equals sign are skipped. A later duplicate key
                            // overwrites an earlier one, and for "a=b=c" only "b" is stored.
                            if (referrerSplit.length >= 2)
                                referrerMap.put(referrerSplit[0], referrerSplit[1]);
                        }
                        // Both keys must be present and the source must equal the expected
                        // literal; otherwise the referrer is ignored.
                        if (referrerMap.containsKey("utm_source") && referrerMap.containsKey("utm_campaign")) {
                            if ("fwdsmpl".equals(referrerMap.get("utm_source"))) {
                                String campaign = referrerMap.get("utm_campaign");
                                // The campaign is kept on the RegistrationManager in every case.
                                // The redeem job below is queued right away only if the account is
                                // already registered.
                                registrationManager.referrerCode = campaign;

                                if (AccountManager.getInstance(registrationManager.appContext).isRegistered()) {
                                    ClientNetworkJob.scheduleWithPayload(
                                            "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE",
                                            new InteractionModels.ValueHolder(registrationManager.referrerCode)
                                    );
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    //continue on
                }

                break;
            }

            // SMS is handled only while registration is in progress or after registration is
            // complete; at any other time the broadcast is dropped.
            case Telephony.Sms.Intents.SMS_RECEIVED_ACTION: {

                if (RegistrationManager.getInstance(context).registrationActive ||
                        AccountManager.getInstance(context).isRegistered()) {

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        final RegistrationManager.RegistrationDataEvent registrationEvent = new RegistrationManager.RegistrationDataEvent(extras);
                        final RegistrationManager manager = RegistrationManager.getInstance(context);

                        try {
                            // A long SMS arrives as several PDUs. They are decoded in order and
                            // their bodies are joined into one message.
                            Object[] pdus = (Object[]) registrationEvent.extras.get("pdus");
                            final SmsMessage[] messages = new SmsMessage[pdus.length];

                            final StringBuilder sb = new StringBuilder();
                            boolean senderAccepted = true;

                            for (int i = 0; i < messages.length; i++) {

                                // From Android M the PDU format extra is passed to createFromPdu;
                                // older versions use the overload without it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String format = registrationEvent.extras.getString("format");
                                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                                } else {
                                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                }

                                String sender = messages[i].getOriginatingAddress();
                                // The accepted sender list comes from config and is read again for
                                // each PDU.
                                String[] accepted = (String[]) ConfigReader.getInstance(manager.appContext).getValue(R.array.accepted_sms_sender,
                                        ConfigReader.ResourceType.string_array);

                                //wildcard * can be used to accept all senders
                                if (StringArrayUtils.containsExact(accepted, "*") ||
                                        StringArrayUtils.containsIgnoreCase(accepted, sender)) {

                                    sb.append(messages[i].getMessageBody());
                                } else {
                                    // One rejected sender stops the loop and discards the whole
                                    // message, including parts already appended.
                                    senderAccepted = false;
                                    break;
                                }
                            }

                            if (senderAccepted) {
                                final String message = sb.toString();

                                //if we are registered and we receive any of these keywords when receiving SMS, make a sync call
                                if (!message.isEmpty()) {
                                    // The same SMS has two uses. For a registered account it can
                                    // trigger a sync; during registration it can carry the
                                    // verification code.
                                    if (AccountManager.getInstance(manager.appContext).isRegistered()) {
                                        String[] keywords = (String[]) ConfigReader.getInstance(manager.appContext).getValue(R.array.accepted_sms_keys,
                                                ConfigReader.ResourceType.string_array);

                                        // Keywords are matched as substrings, ignoring case, and
                                        // the first match queues a single full sync.
                                        for (String keyword : keywords) {
                                            if (message.toLowerCase().contains(keyword.toLowerCase())) {
                                                ClientNetworkJob.schedule("com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC");
                                                break;
                                            }
                                        }
                                    } else if (message.contains(":")) {
                                        // The code comes from capture group 1 of the configured
                                        // regex, trimmed. If nothing matches, the code stays empty
                                        // and only a warning is logged.
                                        String code = "";

                                        Pattern pattern = Pattern.compile((String) ConfigReader.getInstance(manager.appContext).getValue(R.string.sms_registration_regex, ConfigReader.ResourceType.string));
                                        Matcher matcher = pattern.matcher(message);

                                        if (matcher.find()) {
                                            code = matcher.group(1).trim();
                                        }

                                        // startPhaseTwo is reached only with a non-empty code.
                                        if (!code.isEmpty()) {
                                            manager.startPhaseTwo(code);
                                        } else {
                                            Log.w("RegistrationManager", "Failed to parse SMS code from message");
                                        }
                                    }
                                }
                            }


                        } catch (Exception e) {
                            // Any failure while decoding or parsing, such as a missing pdus extra,
                            // is posted as FailureInfo with the current thread's name instead of
                            // being thrown.
                            EventBus.getDefault().post(new InteractionModels.FailureInfo(Thread.currentThread().getName(), e));
                        }

                        // The funnel event is recorded whenever extras were present, whether or
                        // not a code was found or the sender was accepted.
                        RegistrationFunnel funnel = RegistrationFunnel.getInstance(context);
                        funnel.recordEvent(new RegistrationFunnel.FunnelEvent(RegistrationFunnel.FunnelEvent.ScreenType.SMS_RECEIVED));
                    }
                }
                break;
            }

            // Both tracker actions share one block, so the interaction flag at its end is written
            // for dismissals as well as clicks.
            case "com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE":
            case "com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED": {

                PokeNotifier notifier = PokeNotifier.getInstance(context);
                String notificationAction = intent.getAction();
                // A missing id extra defaults to 0. No inner case matches 0, so only the
                // interaction flag for id 0 is written.
                int notificationId = intent.getIntExtra("com.veldetia.smpl.notification.NotificationTracker.NOTIFICATION_ID", 0);


                switch (notificationAction) {

                    case "com.veldetia.smpl.notification.NotificationTracker.ACTION_DELETE":
                        switch (notificationId) {
                            // A dismissed poke is added to pokesInteracted and saved only if it is
                            // not already there, which keeps the stored list free of duplicates.
                            case 66554433:

                                String pokeId = intent.getStringExtra("com.veldetia.smpl.notification.NotificationTracker.POKE_ID");
                                if (!notifier.pokesInteracted.contains(pokeId)) {
                                    notifier.pokesInteracted.add(pokeId);
                                    notifier.savePokesInteracted(notifier.pokesInteracted);
                                }
                                EventBus.getDefault().post(new InteractionModels.PokeEvent(InteractionModels.PokeEvent.PokeEventKind.POKE_NOTIFICATION_DISMISSED, pokeId, null));
                                break;
                            default:
                                break;
                        }

                        break;

                    case "com.veldetia.smpl.notification.NotificationTracker.ACTION_CLICKED":
                        // Each clicked notification id leads to one destination: restarting or
                        // opening the main screen, opening settings, poke handling, or a
                        // configured URL.
                        switch (notificationId) {
                            case 11223344:
                                NavigationHelper.restartMainActivity(notifier.context);
                                break;

                            // Settings is started from the application context. Because no
                            // activity context is used, FLAG_ACTIVITY_NEW_TASK is required.
                            case 12341234: {
                                Context notifierContext = notifier.context;
                                final Context appContext = notifierContext.getApplicationContext();
                                final Intent settingsIntent = new Intent(appContext, SettingsActivity.class);
                                settingsIntent.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_NEW_TASK
                                );
                                appContext.startActivity(settingsIntent);
                            }
                            // falls through to the poke handling

                            case 66554433: {
                                // The poke is looked up by the id carried in the intent. For the
                                // settings id reached by fall-through, the same poke handling runs
                                // after settings has been opened.
                                String pokeId = intent.getStringExtra("com.veldetia.smpl.notification.NotificationTracker.POKE_ID");
                                Poke poke = PacketManager.getInstance(notifier.context).getPokeById(pokeId);
                                // Only a non-empty poke is marked as interacted and acted on; an
                                // empty poke leaves this case without any event.
                                if (!poke.isEmpty()) {
                                    if (!notifier.pokesInteracted.contains(pokeId)) {
                                        notifier.pokesInteracted.add(pokeId);
                                        notifier.savePokesInteracted(notifier.pokesInteracted);
                                    }
                                    EventBus.getDefault().post(new InteractionModels.PokeEvent(InteractionModels.PokeEvent.PokeEventKind.POKE_NOTIFICATION_CLICKED, pokeId, null));

                                    // When the poke's own action runs, that is reported to the
                                    // server through a poke job. Otherwise the app is opened, with
                                    // or without a preselected packet.
                                    if (poke.execAction(notifier.context)) {
                                        ClientNetworkJob.scheduleWithPayload(
                                                "com.veldetia.smpl.net.ClientNetworkJob.TYPE_POKE",
                                                new InteractionModels.NameHolder(pokeId)
                                        );

                                        EventBus.getDefault().post(new InteractionModels.PokeEvent(
                                                InteractionModels.PokeEvent.PokeEventKind.POKE_NOTIFICATION_CLICKED_ACTION
                                                , pokeId, null));
                                    } else {
                                        String selectedId = poke.getPreferredPacketId();
                                        // The UNSET literal marks a poke without a preferred
                                        // packet, and in that case the main screen opens without a
                                        // selection.
                                        if (!"com.veldetia.smpl.pojo.Poke.UNSET".equals(selectedId)) {

                                            //open home activity with the preferred packet id
                                            Context notifierContext = notifier.context;
                                            Context appContext = notifierContext.getApplicationContext();
                                            Intent homeIntent = new Intent(notifierContext, MainActivity.class);
                                            homeIntent.putExtra("com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED", selectedId);
                                            homeIntent.addFlags(
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                            );
                                            // The intent is built with the notifier's context but
                                            // started from the application context, so the
                                            // new-task flag set above is needed.
                                            appContext.startActivity(homeIntent);

                                            EventBus.getDefault().post(new InteractionModels.PokeEvent(InteractionModels.PokeEvent.PokeEventKind.POKE_NOTIFICATION_CLICKED_APP_PRESELECTION, pokeId, selectedId));
                                        } else {
                                            NavigationHelper.openMainScreen(notifier.context);
                                            EventBus.getDefault().post(new InteractionModels.PokeEvent(InteractionModels.PokeEvent.PokeEventKind.POKE_NOTIFICATION_CLICKED_APP, pokeId, null));
                                        }
                                    }
                                }
                                break;
                            }

                            case 22223333:
                            case 22223344:
                            case 33221100:
                                NavigationHelper.openMainScreen(notifier.context);
                                break;

                            // The top-up and roaming ids open a URL from string resources in the
                            // browser instead of an app screen.
                            case 45674567:
                                NavigationHelper.openUrlInBrowser(notifier.context, notifier.context.getString(R.string.top_up_url));
                                break;

                            case 99775533:
                                NavigationHelper.openUrlInBrowser(notifier.context, notifier.context.getString(R.string.eu_roam_url));
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }

                // The interaction flag is written once per id, with an asynchronous apply, so
                // repeated clicks or dismissals cause no further writes.
                if (!notifier.hasInteracted(notificationId)) {
                    SharedPreferences.Editor editor = PokeNotifier.getPreferences(notifier.context).edit();
                    editor.putBoolean(PokeNotifier.interactionKey(notificationId), true);
                    editor.apply();
                }


                break;
            }

        }
    }

    /**
     * Shared by boot and package replacement: runs app startup initialization, makes sure the
     * PacketManager singleton exists, then starts the data check for this platform version.
     */
    private static void initializeApp(Context context) {
        AppStartupInitializer.initialize(context);
        // The return value is unused; the call creates the singleton if it does not exist yet.
        PacketManager.getInstance(context);

        // From Android O the quick-buy check runs as a job; on older versions DataSensorService is
        // started directly with startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            QuickBuyCheckJob.runNow();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent dataSensorIntent = new Intent(context, DataSensorService.class);
            context.startService(dataSensorIntent);
        }
    }
}
