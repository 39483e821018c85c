/*
 * Schedules backend requests as Evernote jobs and runs each one by switching on its type string.
 * Every enqueue and schedule method ends in submit, which stores the type in the job extras, parks
 * any payload in the static payloads map under the new job id and schedules the request. onRunJob
 * later reads the type back, takes out the payload and calls the matching NetworkManager method.
 * enqueue and enqueueWithBackoff set the type to STARTED in RequestStatusStore, while enqueueAt
 * and the schedule methods neither check nor set it.
 */
package com.veldetia.smpl.net;

import android.content.Context;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.pojo.Report;
import com.veldetia.smpl.pojo.TermsAndConditionsHash;
import com.veldetia.smpl.support.RequestStatusStore;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lk.digimore.fwd.smpl.R;

/**
 * The job that runs every backend request of the app ("network_requests", made by AppJobCreator).
 * Each run carries its request type in the extras; a payload object is kept in memory under the
 * job id until the job runs. A request without payload that enqueue or enqueueWithBackoff queues
 * is queued once until it is marked done.
 */
public final class ClientNetworkJob extends Job {

    public static final String TAG = "network_requests";

    private static final String EXTRA_TYPE = "com.veldetia.smpl.net.ClientNetworkJob.EXTRA_TYPE";
    /**
     * Status values written to RequestStatusStore under each request type key.
     */
    private static final String STARTED = "com.veldetia.smpl.util.RequestStatus.STARTED";
    private static final String DONE = "com.veldetia.smpl.util.RequestStatus.DONE";
    /** First retry delay of a job queued with backoff; each retry doubles it. */
    private static final long BACKOFF_MS = TimeUnit.SECONDS.toMillis(10);
    /** A scheduled request runs once a network is connected, within this window. */
    private static final long SCHEDULE_WINDOW_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * Payloads live only in this process's memory and are not part of the persisted extras, so a
     * job that runs after the process restarted gets null from remove. A concurrent map is used
     * because submit and onRunJob can run on different threads.
     */
    private static final Map<Integer, Object> payloads = new ConcurrentHashMap<>();

    /** Runs the request now. */
    public static void enqueue(String type, Object payload) {
        // With a payload the request is always submitted, since markRequestStarted refuses only
        // repeats that have no payload.
        if (markRequestStarted(type, payload)) {
            submit(new JobRequest.Builder(TAG).startNow(), type, payload);
        }
    }

    /** Runs the request once, after the delay. */
    public static void enqueueAt(long delayMs, String type) {
        // Neither checks nor sets the request status, so calling it twice schedules two jobs.
        submit(new JobRequest.Builder(TAG).setExact(delayMs), type, null);
    }

    /** Runs the request now; a run that asks to be rescheduled is retried with exponential backoff. */
    public static void enqueueWithBackoff(String type) {
        // A second call with the same type before markRequestDone(type) finds the type started and
        // submits nothing.
        if (markRequestStarted(type, null)) {
            submit(new JobRequest.Builder(TAG)
                    .startNow()
                    .setBackoffCriteria(BACKOFF_MS, JobRequest.BackoffPolicy.EXPONENTIAL), type, null);
        }
    }

    /** Runs the request when a network is connected. */
    public static void schedule(String type) {
        scheduleWithPayload(type, null);
    }

    public static void scheduleWithPayload(String type, Object payload) {
        // The window opens after 1 ms and closes after an hour. setRequirementsEnforced makes the
        // library hold to the connected-network requirement rather than treat it as a hint. Like
        // enqueueAt, this path does not touch the request status.
        submit(new JobRequest.Builder(TAG)
                .setExecutionWindow(1L, SCHEDULE_WINDOW_MS)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true), type, payload);
    }

    /** Called by every request when it ends, on success and failure alike. */
    public static void markRequestDone(String type) {
        // Lets the next payload-less enqueue or enqueueWithBackoff of this type be submitted
        // again.
        RequestStatusStore.setStatus(type, DONE);
    }

    private static boolean markRequestStarted(String type, Object payload) {
        // Only payload-less requests are deduplicated; a call that carries a payload always goes
        // through and marks the type as started again.
        if (payload == null && RequestStatusStore.isStarted(type)) {
            return false;
        }
        RequestStatusStore.setStatus(type, STARTED);
        return true;
    }

    private static void submit(JobRequest.Builder builder, String type, Object payload) {
        final PersistableBundleCompat extras = new PersistableBundleCompat();
        // Only the type string goes into the extras; the payload object stays in the payloads map.
        extras.putString(EXTRA_TYPE, type);
        final JobRequest request = builder.setExtras(extras).build();
        // kept before scheduling, so a job that starts at once finds it
        if (payload != null) {
            // build() has already given the request its id, which onRunJob reads back as
            // params.getId().
            payloads.put(request.getJobId(), payload);
        }
        request.schedule();
    }

    @Override
    protected final Result onRunJob(final Params params) {
        // A missing type reads as the empty string, which matches no case and ends as SUCCESS.
        final String type = params.getExtras().getString(EXTRA_TYPE, "");
        // remove hands out each payload once and keeps the map from growing; a job whose payload
        // is absent passes null to its handler.
        final Object payload = payloads.remove(params.getId());

        // Only the application context is passed on to NetworkManager, ApiClient and the resource
        // lookup.
        final Context context = getContext().getApplicationContext();
        final NetworkManager networkManager = NetworkManager.getInstance(context);
        final RequestAPI api = ApiClient.getApi(context);
        // Every request method takes this product id string as its key argument except
        // unregisterClient.
        final String key = context.getString(R.string.api_product_id);

        // Stays SUCCESS unless a branch returns its own result; only the sync and log upload
        // branches do.
        Result result = Result.SUCCESS;
        switch (type) {
            // Each case casts the payload to the class its NetworkManager method expects, so the
            // object queued for a type must be of that class.
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE":
                NetworkManager.registerPhaseOne(api, key, (InteractionModels.DeviceRecord) payload);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_TWO":
                networkManager.registerPhaseTwo(key);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC":
                result = networkManager.sync(api, key, false);
                break;
            // The last argument is true here and false for TYPE_SYNC; the call is otherwise the
            // same.
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC":
                result = networkManager.sync(api, key, true);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE":
                networkManager.purchase(api, key, (InteractionModels.PacketWithMeta) payload);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE":
                NetworkManager.fetchBalance(api, key);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY":
                NetworkManager.fetchHistory(api, key);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_GET_SHARE_CODE":
                NetworkManager.fetchShareCode(api, key);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TOP_UP":
                NetworkManager.topUp(api, key, (InteractionModels.PacketMeta) payload);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE":
                NetworkManager.redeemReferrer(api, key, (InteractionModels.ValueHolder) payload);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_POKE":
                NetworkManager.updatePoke(api, key, (InteractionModels.NameHolder) payload);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK":
                NetworkManager.checkTecHash(context, api, key);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE":
                NetworkManager.updateTecHash(context, api, key, (TermsAndConditionsHash) payload);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE":
                NetworkManager.updateDeviceInfo(api, key, (InteractionModels.DeviceHolder) payload);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SEND_REPORT":
                // Registration is checked when the job runs, not when it was queued, so a report
                // queued before registration goes to reportUsage if registration has finished by
                // then.
                if (AccountManager.getInstance(context).isRegistered()) {
                    NetworkManager.reportUsage(api, key, (Report) payload);
                } else {
                    NetworkManager.preRegReport(api, key, (Report) payload);
                }
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS":
                result = NetworkManager.uploadLogs(context, api, key, false);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW":
                result = NetworkManager.uploadLogs(context, api, key, true);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG":
                networkManager.unregister(api, key);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT":
                networkManager.unregisterClient();
                break;
            // TYPE_RESET_PURCHASES passes true and TYPE_RESET_SOFT passes false to the same
            // method.
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES":
                NetworkManager.resetPurchases(api, key, true);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT":
                NetworkManager.resetPurchases(api, key, false);
                break;
            case "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD":
                networkManager.resetHard(api, key);
                break;
            default:
                break;
        }
        return result;
    }
}
