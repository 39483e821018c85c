/*
 * Runs ClientNetworkJob requests through the job runner against the backend from withBackend, with
 * a registered account. The tests cover catalogue sync into the database, the terms-hash check and
 * update, and unregistering with its effect on shown notifications. They also cover
 * ErrorInterceptor on an empty 400 reply and a request signed with an altered key. run enqueues a
 * request type without a payload and runs every job under the client network tag.
 * BackgroundApp.queued reports how many requests of a type are waiting.
 */
package com.veldetia.smpl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.database.sqlite.SQLiteDatabase;

import com.evernote.android.job.JobManager;
import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.net.interceptor.ErrorInterceptor;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RegInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The network jobs, run as android-job runs them, against the backend stand-in on api_base.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkTest {
    private static final String MSISDN = "+94770000001";
    /**
     * Class-name prefix that request type names are appended to.
     */
    private static final String TYPE = "com.veldetia.smpl.net.ClientNetworkJob.";

    private BackgroundApp env;

    @Before
    public void setUp() throws Exception {
        env = new BackgroundApp().withBackend();
        // the request status is process-wide: earlier tests' registrations left their check queued
        ClientNetworkJob.markRequestDone(TYPE + "TYPE_TEC_HASH_UPDATE_CHECK");
        env.register(MSISDN);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private void run(String type) {
        ClientNetworkJob.enqueue(TYPE + type, null);
        env.runJobs(ClientNetworkJob.TAG);
    }

    @Test
    public void syncFillsTheDatabaseWithTheCatalogue() {
        final SQLiteDatabase db = DatabaseHelper.getInstance(env.app).getWritableDatabase();
        // The packet rows are deleted first, so the count of 8 can only come from this sync.
        db.delete(DatabaseHelper.PacketTable.getTableName(), null, null);

        run("TYPE_SYNC");
        final List<String> ids = new ArrayList<>();
        for (Packet packet : DatabaseHelper.getInstance(env.app).getPackets()) {
            ids.add(packet.getId());
        }
        assertEquals(8, ids.size());
        assertTrue(ids.contains("p-welcome-1h") && ids.contains("p-fwd-30d"));
    }

    @Test
    public void termsCheckQueuesTheUpdateOnlyWhileTheAcceptedHashDiffers() {
        // the check registration queued: the account accepted no terms yet
        env.runJobs(ClientNetworkJob.TAG);
        assertEquals(1, BackgroundApp.queued(TYPE + "TYPE_TEC_HASH_UPDATE"));
        // The second run sends that update, after which the backend records "tc-1" as the
        // account's accepted terms.
        env.runJobs(ClientNetworkJob.TAG);
        assertEquals("tc-1", env.stub.acceptedTermsFor(MSISDN));

        run("TYPE_TEC_HASH_UPDATE_CHECK");
        // With the accepted hash now current, the check queues no update.
        assertEquals(0, BackgroundApp.queued(TYPE + "TYPE_TEC_HASH_UPDATE"));
    }

    @Test
    public void unregisterClearsTheRewardAndRefundNotificationsNotActedOn() {
        final NotificationManager notifications = env.app.getSystemService(NotificationManager.class);
        notify(22223333, 22223344);
        // Only the first notification is flagged as interacted with, so the two differ only in
        // that flag.
        PokeNotifier.getPreferences(env.app).edit().putBoolean(PokeNotifier.interactionKey(22223333), true).commit();
        run("TYPE_UNREG");
        assertNotNull(shadowOf(notifications).getNotification(22223333));
        // Unregistering removes the notification not acted on and keeps the one flagged.
        assertNull(shadowOf(notifications).getNotification(22223344));
    }

    private void notify(int... ids) {
        // without the poke the sync scheduled, which quiet hours would hold back with the others
        JobManager.instance().cancelAllForTag("fire_timed_notification");
        for (int id : ids) {
            // Each id is scheduled as its own timed notification; the run below fires them all.
            TimedNotificationJob.scheduleNotification(id);
        }
        env.runJobs("fire_timed_notification");
    }

    @Test
    public void emptyRefusalIsReportedAsRefused() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A response length of -1 tells HttpServer to send the 400 with no body.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        server.start();
        try {
            new OkHttpClient.Builder().addInterceptor(new ErrorInterceptor(env.app)).build().newCall(new Request.Builder()
                    .url("http://localhost:" + server.getAddress().getPort() + "/").build()).execute();
            // Reached only when the call returns normally, that is, when the interceptor raised
            // nothing.
            fail();
        } catch (IOException e) {
            // The interceptor reports the empty refusal as an IOException whose message is
            // "err_refused".
            assertEquals("err_refused", e.getMessage());
        } finally {
            // Stops at once, with no wait for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void requestWithABadSignatureIsRefusedAndUnregisters() {
        final RegInfo regInfo = AccountManager.getInstance(env.app).getRegInfo();
        // Every occurrence of the key's first character becomes 'A', or 'B' when it already is
        // 'A', so the key changes and keeps its length; for example "Axy" becomes "Bxy".
        regInfo.setRegkey(regInfo.getRegkey().replace(regInfo.getRegkey().charAt(0), regInfo.getRegkey().charAt(0) == 'A' ? 'B' : 'A'));
        // Resets ApiClient so the next request is not made by a client set up before the key
        // changed.
        ApiClient.reset();

        run("TYPE_BALANCE");
        assertEquals("err_not_auth", PacketManager.getInstance(env.app).lastPacketType);
        // A refused signature leaves "err_not_auth" as the last result and queues exactly one
        // client unregister request.
        assertEquals(1, BackgroundApp.queued(TYPE + "TYPE_UNREG_CLIENT"));
    }
}
