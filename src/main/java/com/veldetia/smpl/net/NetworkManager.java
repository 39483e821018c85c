/*
 * Performs the app's server calls for background jobs and turns each answer into local state and
 * events for the UI. Each job method takes an API and key, runs one Retrofit call synchronously
 * and posts a success or failure event. Most of them then mark their job type done with
 * ClientNetworkJob. Registration, sync and purchase answers go to RegistrationHandler or
 * SyncHandler together with this instance and a key, and onRegisterPhaseTwo and onNetworkResult
 * act on results by that key. PacketCounters carries a snapshot of reward and refund counts per
 * duration into that comparison. A single lazily built instance holds the application context, the
 * handlers and the listener that the instance methods share.
 */
package com.veldetia.smpl.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.ActionEvent.ActionType;
import com.veldetia.smpl.event.OneShotFlags;
import com.veldetia.smpl.handler.RegistrationHandler;
import com.veldetia.smpl.handler.RegistrationHandler.RegistrationResult;
import com.veldetia.smpl.handler.SyncHandler;
import com.veldetia.smpl.handler.SyncHandler.SyncRequest;
import com.veldetia.smpl.handler.SyncHandler.SyncResult;
import com.veldetia.smpl.handler.SyncHandler.SyncResult.SyncStatus;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.EventPoster;
import com.veldetia.smpl.interaction.InteractionModels.CountedLabel;
import com.veldetia.smpl.interaction.InteractionModels.CountedLabel.CountedLabelKind;
import com.veldetia.smpl.interaction.InteractionModels.DeviceHolder;
import com.veldetia.smpl.interaction.InteractionModels.DeviceRecord;
import com.veldetia.smpl.interaction.InteractionModels.ModeSelector;
import com.veldetia.smpl.interaction.InteractionModels.NameHolder;
import com.veldetia.smpl.interaction.InteractionModels.PacketWithMeta;
import com.veldetia.smpl.interaction.InteractionModels.PacketMeta;
import com.veldetia.smpl.interaction.InteractionModels.ValueHolder;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.SmplEventListener;
import com.veldetia.smpl.startup.AppStartupInitializer;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.registration.RegistrationStore;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.LogFiles;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.pojo.ActivePacketInfo;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.RegisterPhaseTwoResponse;
import com.veldetia.smpl.pojo.Report;
import com.veldetia.smpl.pojo.ReportRequest;
import com.veldetia.smpl.pojo.ShareCode;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.TermsAndConditionsHash;
import com.veldetia.smpl.pojo.UselessEmptyPojo;
import com.evernote.android.job.Job;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lk.digimore.fwd.smpl.R;
import okhttp3.RequestBody;
import retrofit2.Response;

public class NetworkManager {

    /**
     * Set from getApplicationContext in the constructor, so the singleton keeps the application
     * context rather than whatever context the first caller passed.
     */
    final         Context                 context;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads; also passed as the callback target to every syncHandler.sync call.
     */
    static volatile NetworkManager        instance;
    SyncHandler                           syncHandler;
    RegistrationHandler                   registrationHandler;
    /**
     * Handed to every syncHandler.sync call alongside the instance.
     */
    SmplEventListener                     eventListener;

    /** Account value: the terms and conditions hash the account accepted. */
    static final String TEC_HASH_KEY = "com.veldetia.smpl.interaction.Account.TEC_HASH_KEY";

    /**
     * Pairs the registration and the sync from the phase-two answer; it travels as the
     * registration request's value and is cast back in onRegisterPhaseTwo, which syncs syncInfo
     * and stores regInfo's terms hash.
     */
    final class RegistrationData {
        final RegInfo  regInfo;
        final SyncInfo syncInfo;

        private RegistrationData(RegInfo regInfo, SyncInfo syncInfo) {
            this.regInfo  = regInfo;
            this.syncInfo = syncInfo;
        }
    }

    /**
     * The counts are keyed by packet duration, and a later packet with the same duration replaces
     * an earlier one; null packets give empty maps and a null duration becomes an empty string.
     */
    final class PacketCounters {
        final String                boughtDuration;
        final Map<String, Integer>  rewardCounts;
        final Map<String, Integer>  refundCounts;

        private PacketCounters(String boughtDuration, List<Packet> packets) {
            final int packetCount = (packets == null) ? 0 : packets.size();

            this.boughtDuration = ((boughtDuration == null) ? "" : boughtDuration);
            this.rewardCounts = new HashMap<>(packetCount);
            this.refundCounts = new HashMap<>(packetCount);

            if (packets != null) {
                for (final Packet p : packets) {
                    // The maps stay mutable, because onNetworkResult decrements them in place;
                    // example: packets (30d, rewards 2, refunds 0) then (30d, rewards 1, refunds
                    // 3) leave rewardCounts {30d=1} and refundCounts {30d=3}.
                    this.rewardCounts.put(p.getDuration(), p.getRewards());
                    this.refundCounts.put(p.getDuration(), p.getRefunds());
                }
            }
        }
    }

    // singleton access
    public static NetworkManager getInstance(Context context) {
        // The first check skips the lock once the instance exists, and the second, inside the
        // lock, stops two threads that both passed the first check from each building one; only
        // the first caller's context is used, and later arguments are ignored.
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager(context);
                }
            }
        }
        return instance;
    }

    private NetworkManager(Context context) {
        this.context           = context.getApplicationContext();
        this.syncHandler       = new SyncHandler(this.context);
        this.registrationHandler = new RegistrationHandler(this.context);
        this.eventListener     = new SmplEventListener(this.context);
    }

    public static void registerPhaseOne(RequestAPI api, String key, DeviceRecord deviceRecord) {
        try {
            // A non-2xx answer is turned into an exception so that refusal and network failure
            // share the catch; both post a DOUBLE label for the number, while acceptance posts
            // SINGLE.
            if (!api.registerPhaseOne(key, deviceRecord.device, deviceRecord.msisdn).execute().isSuccessful()) {
                throw new IOException("Phase one refused");
            }
            EventPoster.post(new CountedLabel(CountedLabelKind.SINGLE, deviceRecord.msisdn));
        } catch (Exception ex) {
            EventPoster.post(new CountedLabel(CountedLabelKind.DOUBLE, deviceRecord.msisdn));
        }

        // Reached on every path, so the phase-one job is marked done whether or not the server
        // accepted.
        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE");
    }

    /**
     * Phase two is signed with the one-time code as key (regkey = Base64 of its bytes), under the
     * number as id; the answer's registration is stored and its sync applied.
     */
    public final void registerPhaseTwo(String key) {
        final RegistrationManager regManager = RegistrationManager.getInstance(context);
        final String msisdn = AccountManager.getInstance(context).phoneNumber;
        // A missing code makes getBytes throw; like any failure in the try, this leaves response
        // null and ends in the DOUBLE mode selection below.
        final String code = RegistrationStore.getInstance(context).getCode();
        RegisterPhaseTwoResponse response = null;
        try {
            final RegInfo codeInfo = new RegInfo();
            codeInfo.setRegid(msisdn);
            codeInfo.setRegkey(Base64.encodeToString(code.getBytes("UTF-8"), Base64.NO_WRAP));
            // An empty referrer code is sent as null rather than as an empty string.
            final String referrerCode = regManager.referrerCode.isEmpty() ? null : regManager.referrerCode;
            response = ApiClient.create(context, codeInfo)
                    .registerPhaseTwo(key, new UselessEmptyPojo(), msisdn, referrerCode).execute().body();
        } catch (Exception ex) {
        }

        // Both parts are required; a missing body or a body lacking either one counts as failure.
        if ((response != null) && (response.getRegInfo() != null) && (response.getSyncInfo() != null)) {
            // The stored code is cleared only on this success path; after a failure it stays
            // stored.
            RegistrationStore.getInstance(context).clear();
            // The RegistrationData rides as the request value under the phase-two key with this
            // instance as callback; onRegisterPhaseTwo uses it only when the result for that key
            // is COMPLETE.
            registrationHandler.register(registrationHandler.new RegistrationArgs(response.getRegInfo(),
                    "com.veldetia.smpl.net.NetworkRequestHandler.REGISTER_PHASE_TWO_CODE",
                    new RegistrationData(response.getRegInfo(), response.getSyncInfo())), this);
            // later calls are signed with the registration just stored
            ApiClient.reset();
        } else {
            EventPoster.post(new ModeSelector(ModeSelector.SelectorMode.DOUBLE));
        }
        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_TWO");
    }

    /**
     * Any other key, a status other than COMPLETE or a null value does nothing; on success it
     * starts the sync that came with phase two, posts REG_KEY_STORED, stores the accepted terms
     * hash and queues a terms check.
     */
    public final void onRegisterPhaseTwo(RegistrationResult result) { // registerPhaseTwo
        switch (result.key) {
            case "com.veldetia.smpl.net.NetworkRequestHandler.REGISTER_PHASE_TWO_CODE":
                if (RegistrationResult.ResultStatus.COMPLETE.equals(result.status) && result.value != null) {
                    // store data
                    final RegistrationData pending = (RegistrationData) result.value;
                    // Null is passed where sync and purchase pass a PacketCounters snapshot.
                    syncHandler.sync(new SyncRequest(pending.syncInfo,
                            "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE", null), instance, eventListener);

                    // update UI
                    final ActionEvent regKeySucEvent = new ActionEvent(ActionType.REG_KEY_STORED);
                    EventBus.getDefault().post(regKeySucEvent);
                    // the terms approved during registration: the hash this account accepted
                    AccountManager.getInstance(context).saveValue(TEC_HASH_KEY, pending.regInfo.getTchash());
                    // Queued after the hash is saved; checkTecHash reads that stored hash to
                    // decide whether the terms in force need accepting.
                    ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns FAILURE when not registered or on a failure that is not retried, RESCHEDULE when the
     * error message names one of four listed string resources, and SUCCESS once the answer is
     * handed to the sync handler; full selects both the server flag and which job type is marked
     * done.
     */
    public final Job.Result sync(RequestAPI api, String key, boolean full) {

        if (!AccountManager.getInstance(this.context).isRegistered()) {
            ClientNetworkJob.markRequestDone(
                    (full) ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC"
                           : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
            return Job.Result.FAILURE;
        }

        SyncInfo syncInfo       = null;
        String   errString      = "";
        try {
            final int configVersion = DatabaseHelper.getInstance(context).getConfigVersion();
            final String clientHash = DatabaseHelper.getInstance(context).getClientHash();
            final Response<SyncInfo> resp = api.sync(key, full, configVersion, clientHash).execute();
            syncInfo = resp.body();
        } catch (Exception ex) {
            errString = ex.getMessage();
        }

        // An answer counts only with a non-empty packet list; a body with no packets is handled
        // like a failed call.
        if (!((syncInfo != null) && (syncInfo.getPackets() != null) && !syncInfo.getPackets().isEmpty())) {
            ClientNetworkJob.markRequestDone(
                    (full) ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC"
                           : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
            EventPoster.post(new ActionEvent((full) ? ActionType.FULL_SYNC_FAILED : ActionType.SYNC_FAILED));
            // check if it should be retried
            if (!errString.isEmpty()) {
                // The exception message is looked up as a string resource name; getIdentifier
                // returns 0 when no such resource exists, which matches no case and leads to
                // FAILURE. The four cases share one RESCHEDULE return through fall-through.
                switch(context.getResources().getIdentifier(errString, "string", context.getPackageName())) {
                    case R.string.err_refused:
                    case R.string.err_internal_server:
                    case R.string.err_service_unavailable:
                        // if there was a network related error requeue for later execution
                    case R.string.err_unknown:
                        return Job.Result.RESCHEDULE;
                }
            }
        } else {
            // Snapshot of the current counts per duration, taken before the new answer is handed
            // on; there is no bought duration, so onNetworkResult consumes nothing from it.
            final PacketCounters packetCounters =
                    new PacketCounters(null, PacketManager.getInstance(context).getVisiblePackets());
            syncHandler.sync(new SyncRequest(syncInfo, "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE",
                    packetCounters), instance, eventListener);
            ClientNetworkJob.markRequestDone(
                    (full) ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC"
                           : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
            return Job.Result.SUCCESS;
        }

        // Reached only from the failure branch, when there is no error message or it is not one of
        // the retried ones.
        return Job.Result.FAILURE;
    }

    /**
     * The answer is the account's sync after the purchase; the counters are keyed by the bought
     * packet's duration, so onNetworkResult can tell the purchase from a rise in rewards or refunds.
     */
    public final void purchase(RequestAPI api, String key, PacketWithMeta packetWithMeta) {
        SyncInfo syncInfo = null;
        try {
            final Response<SyncInfo> resp = api.purchase(key, packetWithMeta.meta, packetWithMeta.packet.getId()).execute();
            syncInfo = resp.body();
        } catch (Exception ex) {
        }

        // Any body counts as success here, unlike sync, which also needs packets; the snapshot
        // includes the bought packet's duration for onNetworkResult.
        if (syncInfo != null) {
            final PacketCounters packetCounters = new PacketCounters(packetWithMeta.packet.getDuration(),
                    PacketManager.getInstance(context).getVisiblePackets());
            syncHandler.sync(new SyncRequest(syncInfo, "com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE",
                    packetCounters), instance, eventListener);
        } else {
            // Covers both an exception and an answer whose body() is null, which Retrofit returns
            // for a non-2xx status.
            EventPoster.post(new ActionEvent(ActionType.BUY_FAILED));
        }
        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE");
    }

    /**
     * When the result carries counters and no trial packet is visible, compares reward and refund
     * counts and schedules one notification per kind that rose. Then, by key, posts success events
     * and schedules one more notification; any status other than COMPLETE, or an unknown key,
     * returns before that.
     */
    public final void onNetworkResult(SyncResult result) { // sync
        if (result.value != null) {
            final List<Packet> packets = PacketManager.getInstance(context).getVisiblePackets();
            // Set when any visible packet is a trial; the loop stops at the first one.
            boolean packetExpired = false;
            for (Packet p : packets) {
                if (p.isTrial()) {
                    packetExpired = true;
                    break;
                }
            }

            // reward and refund counters are only checked when no trial packet is present
            if (!packetExpired) {
                final PacketCounters counters = ((PacketCounters)result.value);
                if ("com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE".equals(result.key)
                        && SyncStatus.COMPLETE.equals(result.status)) {
                    final String boughtDuration = counters.boughtDuration;
                    final Map<String, Integer> rewardCounts = counters.rewardCounts;
                    final Map<String, Integer> refundCounts = counters.refundCounts;
                    // For a completed purchase, one unit is taken off the bought duration's
                    // snapshot, a reward before a refund, so the check below compares against the
                    // count expected after buying; example: snapshot rewards {30d=2} becomes 1,
                    // packets now showing 1 set nothing, showing 2 set rewardsRose.
                    if ((!boughtDuration.isEmpty())) {
                        final Integer rewardCount = rewardCounts.get(boughtDuration);
                        final Integer refundCount = refundCounts.get(boughtDuration);
                        if ((rewardCount != null) && (rewardCount > 0)) {
                            // consume one reward
                            rewardCounts.put(boughtDuration, (rewardCount-1));
                        } else if ((refundCount != null) && (refundCount > 0)) {
                            // consume one refund
                            refundCounts.put(boughtDuration, (refundCount-1));
                        }
                    }
                }

                // Each visible packet is compared by duration; durations missing from the snapshot
                // are skipped, and only a strictly larger current count sets a flag, so a drop is
                // ignored.
                boolean refundsRose = false;
                boolean rewardsRose = false;
                for (Packet p : packets) {
                    final Integer rewardCount = counters.rewardCounts.get(p.getDuration());
                    if ((rewardCount != null) && (p.getRewards() > rewardCount)) {
                        rewardsRose = true;
                    }
                    final Integer refundCount = counters.refundCounts.get(p.getDuration());
                    if ((refundCount != null) && (p.getRefunds() > refundCount)) {
                        refundsRose = true;
                    }
                }

                // The two flags are independent, so a result where both rose schedules two
                // notifications.
                if (rewardsRose) {
                    TimedNotificationJob.scheduleNotification(22223333);
                }
                if (refundsRose) {
                    TimedNotificationJob.scheduleNotification(22223344);
                }
            }
        }

        // A completed sync posts SYNC_SUCCESS; a completed purchase also posts BUY_SUCCESS and
        // clears one notification; both break out to the scheduling below.
        switch (result.key) {
            case "com.veldetia.smpl.net.NetworkRequestHandler.SYNC_CODE":
                if (SyncStatus.COMPLETE.equals(result.status)) {
                    final ActionEvent syncOkEvent = new ActionEvent(ActionType.SYNC_SUCCESS);
                    EventBus.getDefault().post(syncOkEvent);
                    break;
                }
                return;
            case "com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE":
                if (SyncStatus.COMPLETE.equals(result.status)) {
                    final ActionEvent syncOkEvent = new ActionEvent(ActionType.SYNC_SUCCESS);
                    EventBus.getDefault().post(syncOkEvent);
                    final ActionEvent buyOkEvent = new ActionEvent(ActionType.BUY_SUCCESS);
                    EventBus.getDefault().post(buyOkEvent);

                    final PokeNotifier pokeNotifier = PokeNotifier.getInstance(context);
                    pokeNotifier.clearNotification(11223344);
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through the two break statements, that is after a COMPLETE sync or
        // purchase.
        TimedNotificationJob.scheduleNotification(66554433);
    }

    /**
     * Uploads each listed log file and deletes it afterwards; the registration state picks both
     * the list and the endpoint, and full picks the list and the job type marked done. A null
     * entry, or a body that cannot be built, returns RESCHEDULE at once, leaving that file and the
     * later ones in place.
     */
    public static Job.Result uploadLogs(Context context, RequestAPI api, String key, boolean full) {
        final Context appContext = context.getApplicationContext();

        final boolean       isRegistered = AccountManager.getInstance(context).isRegistered();
        final List<File>    logFiles     = AppStartupInitializer.getInstance(appContext).getLogFiles(isRegistered, full);

        for (final File log : logFiles) {
            if (log == null) {
                ClientNetworkJob.markRequestDone(
                        (full) ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW" :
                                "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                return Job.Result.RESCHEDULE;
            }

            try {
                if (isRegistered) {
                    final RequestBody body = LogFiles.toRequestBody(log);
                    // An exception from the upload call is caught here rather than by the outer
                    // catch, so the file is still deleted below; only a failure in
                    // LogFiles.toRequestBody reaches the RESCHEDULE path.
                    try {
                        api.upload(key, body).execute();
                    } catch (Exception ex) {
                    }
                } else {
                    final RequestBody body = LogFiles.toRequestBody(log);
                    try {
                        api.preRegUpload(key, body).execute();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
                ClientNetworkJob.markRequestDone(
                        (full) ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW" :
                                 "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                return Job.Result.RESCHEDULE;
            }

            LogFiles.deleteQuietly(log);
        }
        ClientNetworkJob.markRequestDone(
                (full) ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW" :
                        "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
        return Job.Result.SUCCESS;
    }

    /**
     * Drops the running packets on the server; a purchases reset (full) keeps the trial used, a
     * soft one offers it again. A full sync follows.
     */
    public static void resetPurchases(RequestAPI api, String key, boolean full) {
        try {
            api.reset(key, (full) ? Boolean.TRUE : null).execute();
            // Queued when the reset call returns without an exception, whatever its status code;
            // an exception skips the full sync, but the job is still marked done.
            ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC");
        } catch (Exception ex) {
        }
        ClientNetworkJob.markRequestDone(
                (full) ? "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES"
                       : "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT"
        );
    }

    /**
     * Resets the packets and the trial, then unregisters, so the account registers anew.
     */
    public final void resetHard(RequestAPI api, String key) {
        // Each step runs only if the one before did not throw, so a failed reset skips
        // unregistration on the server and here; the job is marked done either way.
        try {
            api.reset(key, null).execute();
            api.unRegister(key).execute();
            unregisterClient();
        } catch (Exception ex) {
        }
        ClientNetworkJob.markRequestDone(
                "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD"
        );
    }

    /**
     * Unregisters on the server, then here.
     */
    public final void unregister(RequestAPI api, String key) {
        // Local unregistration follows only a 2xx answer; an exception or a refusal posts
        // UNREG_FAILED and leaves the local account as it is.
        boolean unregistered = false;
        try {
            unregistered = api.unRegister(key).execute().isSuccessful();
        } catch (Exception ex) {
        }

        if (unregistered) {
            unregisterClient();
            EventPoster.post(new ActionEvent(ActionType.UNREG_SUCCESS));
        } else {
            EventPoster.post(new ActionEvent(ActionType.UNREG_FAILED));
        }
        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG");
    }

    /**
     * Also used by resetHard and unregister. It logs out, sets a one-shot flag, posts
     * UNREG_CLIENT_SUCCESS and clears the stored registration data and pending notifications. It
     * opens the intro screen only when the app is in the foreground, then resets the API client.
     */
    public final void unregisterClient() {
        final RegistrationManager regManager = RegistrationManager.getInstance(context);
        AccountManager.getInstance(regManager.appContext).logout();
        OneShotFlags.setFlag(regManager.appContext, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG_CLIENT");
        final ActionEvent unregEvent = new ActionEvent(ActionType.UNREG_CLIENT_SUCCESS);
        EventBus.getDefault().post(unregEvent);
        RegistrationStore.getInstance(regManager.appContext).clear();

        // clear tracked notifications that are still pending
        final PokeNotifier pokeNotifier = PokeNotifier.getInstance(regManager.appContext);
        // Each listed notification is cleared only if it was shown and not interacted with; ones
        // the user already acted on are left alone.
        if (pokeNotifier.isShown(33221100) && !pokeNotifier.hasInteracted(33221100)) {
            pokeNotifier.clearNotification(33221100);
        }
        if (pokeNotifier.isShown(11223344) && !pokeNotifier.hasInteracted(11223344)) {
            pokeNotifier.clearNotification(11223344);
        }
        if (pokeNotifier.isShown(99775533) && !pokeNotifier.hasInteracted(99775533)) {
            pokeNotifier.clearNotification(99775533);
        }
        if (pokeNotifier.isShown(99887766) && !pokeNotifier.hasInteracted(99887766)) {
            pokeNotifier.clearNotification(99887766);
        }
        if (pokeNotifier.isShown(12341234) && !pokeNotifier.hasInteracted(12341234)) {
            pokeNotifier.clearNotification(12341234);
        }
        if (pokeNotifier.isShown(45674567) && !pokeNotifier.hasInteracted(45674567)) {
            pokeNotifier.clearNotification(45674567);
        }
        if (pokeNotifier.isShown(22223333) && !pokeNotifier.hasInteracted(22223333)) {
            pokeNotifier.clearNotification(22223333);
        }
        if (pokeNotifier.isShown(22223344) && !pokeNotifier.hasInteracted(22223344)) {
            pokeNotifier.clearNotification(22223344);
        }
        // When any shown-poke record exists, the shown preference is blanked, the interaction
        // preference is blanked if it has entries, and one more notification id is cancelled
        // directly.
        if (pokeNotifier.pokesShown.hasNonNull()) {
            if (pokeNotifier.pokesShown.hasNonNull()) {
                final SharedPreferences.Editor editor = PokeNotifier.getPreferences(pokeNotifier.context).edit();
                editor.putString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_SHOWN", "");
                editor.apply();
            }
            if (pokeNotifier.pokesInteracted.hasNonNull()) {
                final SharedPreferences.Editor editor = PokeNotifier.getPreferences(pokeNotifier.context).edit();
                editor.putString("com.veldetia.smpl.notification.NotificationTracker.PREF_KEY_POKE_INTERACTION", "");
                editor.apply();
            }
            NotificationManagerCompat.from(pokeNotifier.context).cancel(66554433);
        }
        if (MainApplication.ForegroundTracker.isAppForeground(regManager.appContext)) {
            NavigationHelper.openIntroScreen(regManager.appContext);
        }
        ApiClient.reset();
        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT");
    }

    /**
     * The single report goes as a one-element list; failures are dropped and, unlike most calls
     * here, no job type is marked done.
     */
    public static void reportUsage(RequestAPI api, String key, Report report) {
        try {
            api.report(key, new ReportRequest(Collections.singletonList(report))).execute();
        } catch (Exception ex) {
        }
    }

    /**
     * Same as reportUsage, but through api.preRegReport.
     */
    public static void preRegReport(RequestAPI api, String key, Report report) {
        try {
            api.preRegReport(key, new ReportRequest(Collections.singletonList(report))).execute();
        } catch (Exception ex) {
        }
    }

    /**
     * The answer is not checked; the job is marked done whether or not the update succeeded.
     */
    public static void updateDeviceInfo(RequestAPI api, String key, DeviceHolder deviceHolder) {
        try {
            api.deviceInfoUpdate(key, deviceHolder.device).execute();
        } catch (Exception ex) {
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE");
    }

    /**
     * A null body, from an exception or a non-2xx answer, posts BALANCE_FAILED; otherwise the
     * Balance itself is the event. fetchHistory and fetchShareCode follow the same pattern.
     */
    public static void fetchBalance(RequestAPI api, String key) {
        Balance balance = null;
        try {
            final Response<Balance> resp = api.balance(key).execute();
            balance = resp.body();
        } catch (Exception ex) {
        }

        if (balance != null) {
            EventPoster.post(balance);
        } else {
            EventPoster.post(new ActionEvent(ActionType.BALANCE_FAILED));
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE");
    }

    public static void fetchHistory(RequestAPI api, String key) {
        HistoryPackets history = null;
        try {
            final Response<HistoryPackets> resp = api.history(key).execute();
            history = resp.body();
        } catch (Exception ex) {
        }

        if (history != null) {
            EventPoster.post(history);
        } else {
            EventPoster.post(new ActionEvent(ActionType.HISTORY_FAILED));
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY");
    }

    public static void fetchShareCode(RequestAPI api, String key) {
        ShareCode shareCode = null;
        try {
            final Response<ShareCode> resp = api.share(key).execute();
            shareCode = resp.body();
        } catch (Exception ex) {
        }

        if (shareCode != null) {
            EventPoster.post(shareCode);
        } else {
            EventPoster.post(new ActionEvent(ActionType.SHARE_CODE_FAILED));
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_GET_SHARE_CODE");
    }


    public static void topUp(RequestAPI api, String key, PacketMeta packetMeta) {
        Balance balance = null;
        try {
            // name is the top-up code, meta the agreement info, tag the validation
            final Response<Balance> resp  = api.topUp(key, packetMeta.meta, packetMeta.name, packetMeta.tag).execute();
            balance                       = resp.body();
        } catch (Exception ex) {
        }

        // On success the new Balance is posted first, then TOP_UP_SUCCESS.
        if (balance != null) {
            EventPoster.post(balance);
            EventPoster.post(new ActionEvent(ActionType.TOP_UP_SUCCESS));
        } else {
            EventPoster.post(new ActionEvent(ActionType.TOP_UP_FAILED));
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TOP_UP");
    }

    public static void redeemReferrer(RequestAPI api, String key, ValueHolder holder) {
        try {
            // A non-2xx answer is raised as an exception, so refusal and network failure both post
            // SHARE_REDEEM_FAILED and queue no sync.
            if (!api.referrerUpdate(key, holder.value, new UselessEmptyPojo()).execute().isSuccessful()) {
                throw new IOException("Referrer code refused");
            }
            // A follow-up sync is queued only when the server accepted the code.
            ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");

            final ActionEvent shareRedeemEvent = new ActionEvent(ActionType.SHARE_REDEEM_SUCCESS);
            EventBus.getDefault().post(shareRedeemEvent);
        } catch (Exception ex) {
            EventPoster.post(new ActionEvent(ActionType.SHARE_REDEEM_FAILED));
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE");
    }

    /** Asks for the terms in force; when the account accepted others, their update is queued. */
    public static void checkTecHash(Context context, RequestAPI api, String key) {
        try {
            final TermsAndConditionsHash inForce = api.tecHash(key).execute().body();
            final String accepted = AccountManager.getInstance(context).prefs.getString(TEC_HASH_KEY, null);
            // A differing hash also covers the case where none has been stored (null); the hash in
            // force is passed to the queued update job.
            if (inForce != null && inForce.getTchash() != null && !inForce.getTchash().equals(accepted)) {
                ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE", inForce);
            }
        } catch (Exception ex) {
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK");
    }

    /** Accepts the terms in force for the account and stores their hash as accepted. */
    public static void updateTecHash(Context context, RequestAPI api, String key, TermsAndConditionsHash inForce) {
        try {
            // The stored hash changes only after a 2xx answer; a null inForce, an exception or a
            // refusal leaves it unchanged.
            if (!api.tecHashUpdate(key, inForce.getTchash(), new UselessEmptyPojo()).execute().isSuccessful()) {
                throw new IOException("T&C update refused");
            }
            AccountManager.getInstance(context).saveValue(TEC_HASH_KEY, inForce.getTchash());
        } catch (Exception ex) {
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE");
    }

    /** Tells the server the poke was acted on. */
    public static void updatePoke(RequestAPI api, String key, NameHolder holder) {
        try {
            api.poke(key, holder.name, new UselessEmptyPojo()).execute();
        } catch (Exception ex) {
        }

        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_POKE");
    }

    /**
     * False for a null sync; otherwise it is ActivePacketInfo's validity check on the info
     * extracted from it.
     */
    static boolean hasValidPacket(SyncInfo syncInfo) {
        return ((syncInfo != null) && ActivePacketInfo.extract(syncInfo).isValid());
    }

}
