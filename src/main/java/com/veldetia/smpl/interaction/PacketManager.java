/*
 * Keeps one shared instance holding the packet catalog and pokes loaded from the database, the
 * active-packet state saved as JSON in shared preferences, and counts of bought packet durations.
 * updatePackets links each poke to its packets. filterPackets decides which packets are hidden,
 * affordable and shown, and posts a main-thread refresh for the earliest coming change in
 * availability. updateActivePacketInfo replaces the active state, saves it and sets
 * elapsed-realtime alarms for the expiry warning and the expiry, which broadcast to EventReceiver.
 * Remaining time is counted from the first active packet's activation, shifted by timeOffset and
 * pausedTime, and scheduleExpiredAlarm also fills ForegroundWatcher's poked set with that packet's
 * apps.
 */
package com.veldetia.smpl.interaction;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.veldetia.smpl.config.ConfigProvider;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.SubscriptionEvent;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.ActivePacketInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.support.JsonHelper;
import com.veldetia.smpl.support.PacketAvailability;
import com.veldetia.smpl.support.PeriodUtils;
import com.veldetia.smpl.support.WrappedException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;

@SuppressWarnings("WeakerAccess")
public class PacketManager {
    /**
     * Preference key for the JSON map of bought durations to purchase counts.
     */
    private final static String mostBoughtKey = "mostBought";
    /**
     * Preference key for the JSON form of activePacketInfo, read back in the constructor to
     * restore alarms.
     */
    private final static String latestStatusKey = "latestPacketStatus";
    /**
     * Also the first entry of fallbackTypes.
     */
    private final String fwdPacketType;

    public final Context context;
    /**
     * Replaced as a whole by updatePackets; filterPackets and getVisiblePackets set hidden and
     * enabled flags on these same objects, so each call changes what other callers see.
     */
    public List<Packet> packets;
    public List<Poke> pokes;
    public Packet lastPacket;
    /**
     * Set with lastPacket when a purchase starts: true when it extends the active packet.
     */
    public boolean extendPurchase;
    public String lastPacketType;
    public String lastPackageName;
    public boolean pokesChanged;
    public ActivePacketInfo activePacketInfo;
    /**
     * Key is a packet duration in milliseconds and value is how often it was bought;
     * updateActivePacketInfo keeps it to at most 50 entries.
     */
    public HashMap<Long, Integer> mostBoughtCounts;

    public final AlarmManager alarmManager;
    /**
     * The two intents differ only by action, which is enough for their broadcast PendingIntents
     * with request code 0 to be separate alarms.
     */
    public final Intent expiringIntent;
    public final Intent expiredIntent;
    public final SharedPreferences preferences;

    @SuppressWarnings("FieldCanBeLocal")
    private static volatile PacketManager instance;
    /**
     * Added to System.currentTimeMillis when the elapsed time of the current packet is measured.
     */
    public long timeOffset;
    /**
     * Delay of the refresh now posted to the handler, or -1 when none is pending.
     */
    private long refreshDelay;
    /**
     * Added to the activation time, so a larger value moves the packet's start later and leaves
     * more time remaining.
     */
    public long pausedTime;
    private final List<String> fallbackTypes = new ArrayList<>();

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static PacketManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PacketManager.class) {
                if (instance == null) {
                    instance = new PacketManager(context);
                }
            }
        }

        return instance;
    }

    @SuppressWarnings("unchecked")
    private PacketManager(Context context) {
        lastPackageName = "";
        lastPacketType = "";
        timeOffset = 0L;
        pausedTime = 0L;
        refreshDelay = -1L;

        // The application context is kept so no activity is held by this long-lived instance.
        this.context = context.getApplicationContext();
        this.fwdPacketType = this.context.getResources().getString(R.string.packet_type_fwd);
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        this.expiringIntent = new Intent(this.context, EventReceiver.class).setAction("expiringIntentAction");
        this.expiredIntent = new Intent(this.context, EventReceiver.class).setAction("expiredIntentAction");
        this.preferences = this.context.getSharedPreferences(this.context.getPackageName() + ".p", Context.MODE_PRIVATE);
        // The main looper makes refreshRunnable run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());

        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Clearing the stored delay lets the next filterPackets call post any positive
                // delay again instead of only a shorter one.
                refreshDelay = -1L;
                EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.POKES_UPDATED));
                TimedNotificationJob.scheduleNotification(66554433);
            }
        };

        // Passing nulls loads both lists from DatabaseHelper, so packets and pokes are set before
        // anything below reads them.
        updatePackets(null, null);

        String latestPacketStatus = preferences.getString(PacketManager.latestStatusKey, null);

        // Nothing saved yet, so the state starts empty.
        if (latestPacketStatus == null) {
            this.activePacketInfo = new ActivePacketInfo();
        } else {
            try {
                this.activePacketInfo = JsonHelper.fromJson(new Gson(), latestPacketStatus, ActivePacketInfo.class);
            } catch (WrappedException e) {
                // JSON that can't be parsed gives an empty state, and the stored string is left as
                // it was.
                this.activePacketInfo = new ActivePacketInfo();
            }

            // After a restart the alarms are set again from the restored state.
            if (!activePacketInfo.getActivePackets().isEmpty()) {
                scheduleExpirationWarning();
                scheduleExpiredAlarm();
            }
        }

        String mostBoughtStr = preferences.getString(PacketManager.mostBoughtKey, null);

        if (mostBoughtStr != null) {
            // The type token keeps the map's Long keys, which the raw class can't carry.
            Type type = new TypeToken<HashMap<Long, Integer>>() {
            }.getType();

            try {
                mostBoughtCounts = JsonHelper.fromJson(new Gson(), mostBoughtStr, type);
            } catch (WrappedException e) {
                // A corrupt stored map is replaced by an empty one and written back at once.
                mostBoughtCounts = new HashMap<>();
                storeMostBought();
            }
        } else {
            mostBoughtCounts = new HashMap<>();
        }

        // Only checked with contains, so the order of the two types has no effect.
        fallbackTypes.add(fwdPacketType);
        fallbackTypes.add(this.context.getResources().getString(R.string.packet_type_time));
    }

    /**
     * A null or empty packet list falls back to the database, but for pokes only null does; an
     * empty poke list is kept. If two pokes name the same packet id, the one later in the list
     * wins, and packets with no poke are not touched.
     */
    public final void updatePackets(List<Packet> readPackets, List<Poke> readPokes) {
        packets = (readPackets != null && !readPackets.isEmpty()) ? readPackets : DatabaseHelper.getInstance(context).getPackets();
        pokes = (readPokes != null) ? readPokes : DatabaseHelper.getInstance(context).getPokes();

        // bind single poke to packets
        Map<String, Poke> pokeMap = new HashMap<>();
        for (Poke poke : pokes) {
            for (String id : poke.getPacketids()) {
                pokeMap.put(id, poke);
            }
        }
        for (Packet packet : packets) {
            if (pokeMap.containsKey(packet.getId())) {
                packet.setPoke(pokeMap.get(packet.getId()));
            }
        }
    }

    /**
     * With grey-out on and a trial present, every non-trial is disabled and the first trial goes
     * on top. A later trial takes the top only if it has a non-empty poke, so trials A (no poke)
     * then B (poke) give B on top and A dropped. The enabled flags set here overwrite the
     * cost-based ones filterPackets just set.
     */
    public final List<Packet> getVisiblePackets() {
        List<Packet> retVal;
        boolean addedDisabled = false;
        if (ConfigProvider.getInstance(context).getBoolean(R.bool.grey_out_packets) && hasTrialPacket()) {
            // grey out everything but the trial when a trial packet exists
            List<Packet> packets = filterPackets(this.packets);
            retVal = new ArrayList<>();
            for (Packet packet : packets) {
                boolean isTrial = packet.isTrial();
                packet.setEnabled(isTrial);
                if (isTrial && !addedDisabled) {
                    // always put trial on top
                    retVal.add(0, packet);
                    addedDisabled = true;
                } else if (isTrial) {
                    // a later trial with a poke replaces the one on top
                    if (packet.getPoke() != null && !packet.getPoke().isEmpty()) {
                        retVal.set(0, packet);
                    }
                } else retVal.add(packet);
            }
        } else {
            retVal = filterPackets(this.packets);
        }
        return retVal;
    }

    /**
     * getNonTrialPackets runs filterPackets again, so this reads the cost-based flags, not the
     * grey-out of getVisiblePackets.
     */
    public final boolean hasEnabledPacket() {
        boolean enabled = false;

        for (Packet packet : getNonTrialPackets()) {
            if (packet.getEnabled()) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }

    /**
     * Return list of packets excluding trial one and hide filtered.
     */
    public final List<Packet> getNonTrialPackets() {
        // Trials are removed before filtering, so a trial can never take a non-trial's place in
        // the duration-and-type de-duplication.
        List<Packet> tunedPackets = new ArrayList<>();
        for (Packet pac : packets) {
            if (!pac.isTrial()) tunedPackets.add(pac);
        }
        return filterPackets(tunedPackets);
    }

    public final boolean hasTrialPacket() {
        return getTrialPacket() != null;
    }

    /**
     * Each packet is marked hidden when unavailable now, and enabled by cost against balance,
     * except postpaid accounts without a credit limit, where every packet is enabled. Available
     * packets are merged by duration plus type: the cheaper one wins, and at equal cost one with a
     * non-empty poke replaces one without. The earliest next change in availability sets the
     * delayed refresh.
     */
    private List<Packet> filterPackets(List<Packet> rawPackets) {
        Map<String, Packet> actualPackets = new LinkedHashMap<>();
        DateTime next = null;
        float balance = AccountManager.getInstance(context).balance;
        boolean isPostpaidFwd = AccountManager.getInstance(context).isPostpaidFwd();
        // The config value comes back as an Object, so it is cast to Boolean.
        boolean postpaidLimit = (Boolean) ConfigReader.getInstance(context).getValue(R.bool.enable_credit_limit, ConfigReader.ResourceType.bool);

        DateTime now = PacketAvailability.currentTimeInZone(context);
        for (Packet packet : rawPackets) {
            final PacketAvailability.AvailabilityResult result = PacketAvailability.isAvailableAt(packet, now);
            boolean available = result.available;
            // Set for every packet, including those later dropped as duplicates.
            packet.setHidden(!available);

            // grey-out packets that are too expensive
            if (!isPostpaidFwd) {
                packet.setEnabled(packet.getCost() <= balance);
            } else if (isPostpaidFwd && !postpaidLimit) {
                packet.setEnabled(true);
            } else if (isPostpaidFwd && postpaidLimit) {
                packet.setEnabled(packet.getCost() <= balance);
            }

            if (available) {
                String key;
                //differentiate fwd
                if (packet.getType() != null) {
                    // Type is appended so packets of equal duration but different type stay apart.
                    key = packet.getDuration().concat(packet.getType());
                } else key = packet.getDuration();
                if (actualPackets.containsKey(key)) {
                    boolean replace = false;
                    Packet actualPacket = actualPackets.get(key);

                    // For example, two available packets with the same key costing 5 and 3 leave
                    // only the one costing 3.
                    if (packet.getCost() < actualPacket.getCost()) {
                        replace = true;
                    } else if (packet.getCost() == actualPacket.getCost()) {
                        final Poke aPoke = packet.getPoke();
                        final Poke bPoke = actualPacket.getPoke();

                        if (aPoke != null && !aPoke.isEmpty() && (bPoke == null || bPoke.isEmpty())) {
                            replace = true;
                        }
                    }

                    if (replace) {
                        actualPackets.put(key, packet);
                    }
                } else {
                    // LinkedHashMap keeps a key at its first place even when its packet is
                    // replaced, so order follows the first packet seen per key.
                    actualPackets.put(key, packet);
                }
            }

            // update next time when packet is not currently valid
            if (result.nextTime != null) {
                // Keeps only the earliest nextTime across all packets.
                if (next == null || result.nextTime.isBefore(next)) {
                    next = result.nextTime;
                }
            }
        }

        if (next != null) {
            // Example: a next change 90 minutes ahead gives 5,400,000 ms.
            long refresh = new Period(now, next, PeriodType.dayTime()).toStandardDuration().getMillis();
            // A pending refresh that is already sooner is kept; only a shorter positive delay
            // replaces it.
            if (refresh > 0 && (refreshDelay == -1 || refresh < refreshDelay)) {
                if (handler != null) {
                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, refresh);
                }
                refreshDelay = refresh;
            }
        } else {
            // No packet has a coming change, so any pending refresh is dropped.
            if (handler != null) {
                handler.removeCallbacks(refreshRunnable);
            }
            refreshDelay = -1L;
        }

        return new ArrayList<>(actualPackets.values());
    }


    /**
     * Linear search over all packets, including hidden ones; returns null when the id isn't found.
     */
    public final Packet getPacketById(String id) {

        for (Packet packet : packets) {
            if (packet.getId().equals(id)) {
                return packet;
            }
        }

        return null;
    }

    /**
     * Returns an empty poke when no poke has the given id.
     */
    public final Poke getPokeById(String id) {

        for (Poke poke : pokes) {
            if (poke.getId().equals(id)) {
                return poke;
            }
        }

        // Callers always get a poke object back and need no null check.
        return new Poke();
    }

    /**
     * Fallback packets count too, so ForegroundWatcher won't start legacy polling while only a
     * fallback packet is present.
     */
    public final boolean hasActivePackets() {
        return !activePacketInfo.getActivePackets().isEmpty() || !activePacketInfo.getFallbackPackets().isEmpty();
    }

    /**
     * @return null when there are neither active nor fallback packets
     */
    public final ActivePacket getCurrentActivePacket() {
        final List<ActivePacket> activePackets = activePacketInfo.getActivePackets();
        final List<ActivePacket> fallbackPackets = activePacketInfo.getFallbackPackets();

        return !activePackets.isEmpty()
                ? activePackets.get(0) :
                !fallbackPackets.isEmpty() ? fallbackPackets.get(0) : null;
    }

    private final Handler handler;
    private final Runnable refreshRunnable;

    /**
     * Synchronized on the instance so state updates don't interleave. Invalid info clears saved
     * and in-memory state and cancels alarms. If the new active list is shorter while the old
     * first packet still has time left, the old alarms are dropped first; this check runs on the
     * old state because the new info is set only afterwards.
     */
    public final synchronized void updateActivePacketInfo(ActivePacketInfo info, boolean timerStatistics) {
        if (!info.isValid()) {
            clearActiveInfo();
            cancelAlarms();
            cancelAllAlarms();
        } else {
            int newActivePacketSize = info.getActivePackets().size();
            int currentActivePackageSize = this.activePacketInfo.getActivePackets().size();

            // Cancel previous alarms if the active list shrank while time remains
            if ((currentActivePackageSize > newActivePacketSize) && (getRemainingActiveMillis() > 0L)) {
                cancelAlarms();
                cancelAllAlarms();
            }

            this.activePacketInfo = info;

            // Sets the expiry alarm, posts the ACTIVE event and refreshes the poked packages from
            // the new current packet.
            scheduleExpiredAlarm();
            storeActiveInfo();
            scheduleExpirationWarning();

            if (timerStatistics) {
                List<ActivePacket> activePackets = this.activePacketInfo.getActivePackets();
                // The last active packet is taken as the one just bought.
                ActivePacket activePacket = activePackets.isEmpty() ? null : activePackets.get(activePackets.size() - 1);

                if (activePacket != null) {
                    long duration = PeriodUtils.durationMillis(activePacket);
                    // Example: a stored count of 2 for 3,600,000 ms becomes 3 after another
                    // one-hour packet.
                    int count = this.mostBoughtCounts.get(duration) != null ? this.mostBoughtCounts.get(duration) : 0;

                    this.mostBoughtCounts.put(duration, count + 1);

                    if (this.mostBoughtCounts.size() > 50) {
                        // Over 50 entries the lowest count is removed; on a tie the first one met
                        // in HashMap order goes, which is not fixed.
                        int minCount = Integer.MAX_VALUE;
                        long minKey = 0;

                        for (Map.Entry<Long, Integer> entry : this.mostBoughtCounts.entrySet()) {
                            Integer currentCount = entry.getValue();
                            if (currentCount != null && currentCount < minCount) {
                                minCount = currentCount;
                                minKey = entry.getKey();
                            }
                        }

                        this.mostBoughtCounts.remove(minKey);
                    }

                    storeMostBought();
                }
            }
        }
    }

    private void storeMostBought() {
        String json;

        try {
            // If serializing fails, an empty JSON map is stored instead, so the key always holds a
            // parseable value.
            json = JsonHelper.toJson(new Gson(), mostBoughtCounts, mostBoughtCounts.getClass());
        } catch (WrappedException e) {
            json = new Gson().toJson(new HashMap<>(), mostBoughtCounts.getClass());
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PacketManager.mostBoughtKey, json);
        // apply writes in the background; the in-memory map is already current.
        editor.apply();
    }

    /**
     * The first active packet adds its remaining time and each later one its full duration; for
     * example 1,800,000 ms left plus a one-day packet gives 88,200,000 ms.
     */
    public final Period getTotalDuration() {
        long sum = 0L;

        for (int i = 0; i < activePacketInfo.getActivePackets().size(); i++) {
            ActivePacket activePacket = activePacketInfo.getActivePackets().get(i);
            if (i == 0) {
                sum += getRemainingActiveMillis();
            } else {
                sum += PeriodUtils.durationMillis(activePacket);
            }
        }

        Duration duration = new Duration(sum);
        Period period = duration.toPeriod();

        return period.normalizedStandard();
    }

    public static boolean isPokeType(Poke poke) {
        // Comparing from the literal side gives false for a null type instead of throwing.
        return "poke".equals(poke.getType()) || "housepokes".equals(poke.getType());
    }

    /**
     * True when any packet linked to the poke is available at the current zoned time; ids with no
     * matching packet are skipped.
     */
    public final boolean hasActivePacketForPoke(Poke poke) {
        DateTime now = PacketAvailability.currentTimeInZone(context);
        for (String packetId : poke.getPacketids()) {
            final Packet p = getPacketById(packetId);
            if (p != null) {
                final PacketAvailability.AvailabilityResult result = PacketAvailability.isAvailableAt(p, now);
                if (result.available) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when the current packet covers the app: a packet for all apps, or one for a list of
     * apps that names this package.
     */
    public final boolean isAvailableToApp(String packageName) {
        final ActivePacket activePacket = getCurrentActivePacket();
        // With no current packet the result is false.
        return activePacket != null && (!activePacket.isAvailableByApps() || activePacket.getAppsPackageNames().contains(packageName));
    }

    public final boolean isFallbackPacketActive() {
        ActivePacket activePacket = getCurrentActivePacket();
        // True when the current packet's type is one of the fallback types, and false when no
        // packet is current.
        return activePacket != null && fallbackTypes.contains(activePacket.getType());
    }

    /**
     * The info object is cleared in place, so holders of the same object see it empty too.
     */
    final void clearActiveInfo() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PacketManager.latestStatusKey);
        editor.apply();

        activePacketInfo.clear();
    }

    /**
     * Looks at the raw list, so a trial that is not available now is still returned.
     */
    public final Packet getTrialPacket() {
        for (Packet p : packets) {
            if (p.isTrial()) return p;
        }
        return null;
    }

    /**
     * If serialization fails, the previously stored value stays.
     */
    public final void storeActiveInfo() {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PacketManager.latestStatusKey, JsonHelper.toJson(new Gson(), activePacketInfo));
            editor.apply();
        } catch (WrappedException e) {
            // Do nothing
        }
    }

    private void scheduleExpirationWarning() {
        // Warning time is the total remaining duration less the warning in seconds; 2 hours with a
        // 600 s warning gives 6,600,000 ms from now.
        long time = getTotalDuration().toStandardDuration().getMillis() - activePacketInfo.getExpirationWarning() * 1000L;

        // A warning longer than the time left sets no alarm.
        if (time > 0L) {
            // Request code 0 with no flags returns the same PendingIntent each time, so a new
            // alarm replaces the previous warning.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, expiringIntent, 0);
            scheduleAlarm(SystemClock.elapsedRealtime() + time, pendingIntent);
        }
    }

    final void scheduleExpiredAlarm() {
        // Fallback-only state sets no expiry alarm.
        if (!activePacketInfo.getActivePackets().isEmpty()) {
            long time = getRemainingActiveMillis();

            // With no time left the poked packages are cleared, and the alarm below is set for now
            // or earlier.
            if (time <= 0L) {
                ForegroundWatcher.INSTANCE.clearPokedPackages();
            } else {
                // refresh state
                EventBus.getDefault().post(new SubscriptionEvent(SubscriptionEvent.SubscriptionState.ACTIVE));

                // replace the package list with the apps of the current packet
                final ActivePacket activePacket = getCurrentActivePacket();
                if (activePacket != null && activePacket.isAvailableByApps()) {
                    ForegroundWatcher.INSTANCE.clearPokedPackages();
                    // The poked set is replaced by the current packet's app list.
                    ForegroundWatcher.INSTANCE.pokedPackages.addAll(getCurrentActivePacket().getAppsPackageNames());
                }
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, expiredIntent, 0);
            // Elapsed realtime keeps the alarm from moving when the wall clock changes.
            scheduleAlarm(time + SystemClock.elapsedRealtime(), pendingIntent);
        }
    }

    @SuppressLint("NewApi")
    private void scheduleAlarm(long time, PendingIntent pendingIntent) {
        // From KitKat on, set may be delivered late, so setExact is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, time, pendingIntent);
        }
    }

    /**
     * Remaining time is the packet duration less the time since activation plus pausedTime; a
     * one-hour packet activated 20 minutes ago with no pause gives 3,600,000 − 1,200,000 =
     * 2,400,000 ms.
     */
    private long getRemainingActiveMillis() {
        long currentTimeMillis = System.currentTimeMillis() + timeOffset;
        long packetDuration = PeriodUtils.durationMillis(getCurrentActivePacket());
        long parsedMillis = 0;

        if (getCurrentActivePacket() != null) {
            parsedMillis = currentTimeMillis - (PeriodUtils.parseMillis(getCurrentActivePacket().getActivation()) + pausedTime);
        }

        long remainingActiveMillis = packetDuration - parsedMillis;
        return remainingActiveMillis;
    }

    private void cancelAlarms() {
        // FLAG_NO_CREATE only looks up an existing PendingIntent and gives null when none was
        // made.
        PendingIntent pendingExpiringIntent = PendingIntent.getBroadcast(context, 0, expiringIntent, PendingIntent.FLAG_NO_CREATE);
        PendingIntent pendingExpiredIntent = PendingIntent.getBroadcast(context, 0, expiredIntent, PendingIntent.FLAG_NO_CREATE);

        if (pendingExpiringIntent != null || pendingExpiredIntent != null) {
            // Request code 123 makes this a separate PendingIntent from the code-0 expiry alarm,
            // so an expiry broadcast is set for now without replacing that alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 123, expiredIntent, 0);
            scheduleAlarm(SystemClock.elapsedRealtime(), pendingIntent);
        }
    }

    final void cancelAllAlarms() {
        cancelAlarm(expiringIntent);
        cancelAlarm(expiredIntent);
    }

    /**
     * The lookup with FLAG_NO_CREATE avoids making a PendingIntent just to cancel it when no alarm
     * was set.
     */
    private void cancelAlarm(Intent intent) {
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    }
}
