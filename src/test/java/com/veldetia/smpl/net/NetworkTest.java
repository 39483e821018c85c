package com.veldetia.smpl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;
import com.veldetia.smpl.Singletons;
import com.veldetia.smpl.config.ConfigProvider;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.jobs.AppJobCreator;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.registration.RegistrationStore;
import com.veldetia.smpl.storage.PrefsStorage;
import com.veldetia.smpl.support.DeviceInfoProvider;
import com.veldetia.smpl.support.MetaInfoHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import lk.digimore.fwd.smpl.R;

/**
 * The network jobs, run as android-job runs them, against the backend stand-in on api_base.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkTest {
    private static final String MSISDN = "+94770000001";

    private Application app;
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(DatabaseHelper.class, ConfigReader.class, ConfigProvider.class, AccountManager.class,
                PacketManager.class, PrefsStorage.class, MetaInfoHelper.class, NetworkManager.class,
                RegistrationManager.class, RegistrationStore.class, JobManager.class);
        final Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ApiClient.reset();
        app = RuntimeEnvironment.getApplication();
        // the battery state a device always has, read into the purchase meta info
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        JobManager.create(app).addJobCreator(new AppJobCreator());
        // api_base names one port: wait while another build's test holds it
        for (int tries = 0; stub == null; tries++) {
            try {
                stub = BackendStub.start();
            } catch (BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Runs the job last queued, as android-job's alarm service does. */
    private Job.Result runQueued() {
        JobRequest last = null;
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TAG)) {
            if (last == null || request.getJobId() > last.getJobId()) {
                last = request;
            }
        }
        final JobProxy.Common common = new JobProxy.Common(
                Robolectric.setupService(PlatformAlarmServiceExact.class), new JobCat("NetworkTest"), last.getJobId());
        final Job.Result result = common.executeJobRequest(common.getPendingRequest(true, true), null);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private Job.Result run(String type, Object payload) {
        ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob." + type, payload);
        return runQueued();
    }

    /** Phase one, then phase two with the code the stand-in sent, as the registration screens do. */
    private void register() {
        AccountManager.getInstance(app).phoneNumber = MSISDN;
        run("TYPE_REG_PHASE_ONE", new InteractionModels.DeviceRecord(DeviceInfoProvider.collectDeviceInfo(app), MSISDN));
        RegistrationManager.getInstance(app).startPhaseTwo(stub.codeFor(MSISDN));
        runQueued();
    }

    private Job.Result buy(String packetId) {
        final Packet packet = PacketManager.getInstance(app).getPacketById(packetId);
        return run("TYPE_PURCHASE", new InteractionModels.PacketWithMeta(packet, MetaInfoHelper.getInstance(app).buildMetaInfo()));
    }

    private List<String> storedPacketIds() {
        final List<String> ids = new ArrayList<>();
        for (Packet packet : DatabaseHelper.getInstance(app).getPackets()) {
            ids.add(packet.getId());
        }
        return ids;
    }

    @Test
    public void registrationInTwoPhasesStoresTheRegistration() {
        register();

        final RegInfo regInfo = AccountManager.getInstance(app).getRegInfo();
        assertEquals(24, regInfo.getRegid().length());
        assertEquals(88, regInfo.getRegkey().length());
    }

    private int queued(String type) {
        int count = 0;
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(ClientNetworkJob.TAG)) {
            if (request.getExtras().getString("com.veldetia.smpl.net.ClientNetworkJob.EXTRA_TYPE", "")
                    .equals("com.veldetia.smpl.net.ClientNetworkJob." + type)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void termsCheckQueuesTheUpdateOnlyWhileTheAcceptedHashDiffers() {
        // the request status is process-wide: earlier tests' registrations left their check queued
        ClientNetworkJob.markRequestDone("com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK");
        register();
        // the check registration queued: the account accepted no terms yet
        runQueued();
        assertEquals(1, queued("TYPE_TEC_HASH_UPDATE"));
        runQueued();
        assertEquals("tc-1", stub.acceptedTermsFor(MSISDN));

        run("TYPE_TEC_HASH_UPDATE_CHECK", null);
        assertEquals(0, queued("TYPE_TEC_HASH_UPDATE"));
    }

    @Test
    public void syncFillsTheDatabaseWithTheCatalogue() {
        register();
        final SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        db.delete(DatabaseHelper.PacketTable.getTableName(), null, null);

        assertEquals(Job.Result.SUCCESS, run("TYPE_SYNC", null));
        final List<String> ids = storedPacketIds();
        assertEquals(8, ids.size());
        assertTrue(ids.contains("p-welcome-1h") && ids.contains("p-fwd-30d"));
    }

    @Test
    public void purchaseOnACreditedAccountLowersTheBalanceAndShowsInHistory() {
        register();
        stub.credit(MSISDN, 100f);

        buy("p-1h");
        assertEquals(80f, AccountManager.getInstance(app).balance, 0f);
        run("TYPE_HISTORY", null);
        assertEquals(20f, AccountManager.getInstance(app).historyPackets.getList().get(0).getCost(), 0f);
    }

    @Test
    public void purchaseWithoutBalanceIsRefused() {
        register();

        buy("p-1h");
        assertEquals("err_not_balance", PacketManager.getInstance(app).lastPacketType);
        run("TYPE_HISTORY", null);
        assertTrue(AccountManager.getInstance(app).historyPackets.getList().isEmpty());
    }

    @Test
    public void serverErrorCodeComesBackAsItsMessage() {
        register();

        run("TYPE_TOP_UP", new InteractionModels.PacketMeta("123456", MetaInfoHelper.getInstance(app).buildMetaInfo()));
        assertEquals(app.getString(R.string.err_invalid_params), PacketManager.getInstance(app).lastPackageName);
    }

    @Test
    public void requestWithABadSignatureIsRefused() {
        register();
        final RegInfo regInfo = AccountManager.getInstance(app).getRegInfo();
        regInfo.setRegkey(regInfo.getRegkey().replace(regInfo.getRegkey().charAt(0), regInfo.getRegkey().charAt(0) == 'A' ? 'B' : 'A'));
        ApiClient.reset();

        run("TYPE_BALANCE", null);
        assertEquals("err_not_auth", PacketManager.getInstance(app).lastPacketType);
    }
}
