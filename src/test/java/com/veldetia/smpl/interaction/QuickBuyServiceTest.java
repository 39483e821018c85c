/*
 * Exercises QuickBuyService end to end against the backend. In setUp the account is registered,
 * credited 100 and synced, with mobile data, usage access and overlay allowed and the watched app
 * in front. When the watched app's mobile byte count rises and a radio-down event follows, the
 * service shows the packet drawer window, and a purchase from it goes to the backend. The tests
 * also check that a service created before registration starts watching once the key is stored,
 * and that the drawer is removed with its service.
 */
package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.layout.PacketDrawerView;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lk.digimore.fwd.smpl.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {BackgroundApp.StatsManager.class, BackgroundApp.Stats.class})
public class QuickBuyServiceTest {

    private static final String MSISDN = "94770000103";
    private static final String WATCHED = "com.chat";
    // Given to the installed package; mobileBytes keys its counts by this uid.
    private static final int WATCHED_UID = 10123;

    private BackgroundApp bg;

    @Before
    public void setUp() throws Exception {
        bg = new BackgroundApp().withBackend();
        bg.register(MSISDN);
        bg.stub.credit(MSISDN, 100f);
        // Queued and run here so the credited balance of 100 and the packet list reach the app
        // before the tests.
        ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
        bg.runJobs(ClientNetworkJob.TAG);
        AccountManager.getInstance(bg.app).getRegInfo().markTutorialDone();

        bg.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // on mobile data, usage access and overlay allowed, the watched app in front
        shadowOf(bg.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        for (String op : new String[]{AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW}) {
            // Allowed for the app's own uid and package name, the pair AppOpsManager checks modes
            // by.
            shadowOf(bg.app.getSystemService(AppOpsManager.class)).setMode(op, android.os.Process.myUid(), bg.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        }
        bg.install(WATCHED, WATCHED_UID);
        shadowOf(bg.app.getSystemService(UsageStatsManager.class)).addEvent(WATCHED, System.currentTimeMillis(), 1);
        // The watched app starts at 1000 bytes; the tests raise it to 5000 or 9000.
        bg.mobileBytes(WATCHED_UID, 1000L);
    }

    @After
    public void tearDown() {
        bg.stop();
    }

    /** The watched app uses data up to the count, then the radio goes idle after the transfer. */
    private void watchedAppUsesData(long bytes) {
        bg.mobileBytes(WATCHED_UID, bytes);
        // The radio-down event is what makes the service look at the new count.
        handled(new DeviceEvent(DeviceEvent.DeviceEventType.RADIO_DOWN));
    }

    // Posts the event, idles every looper including background threads, then the main looper again
    // for work they posted back to it.
    private static void handled(Object event) {
        EventBus.getDefault().post(event);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    private static List<View> windows(QuickBuyService service) {
        // Robolectric's window manager shadow records the views the service added as windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void drawerShowsOverTheWatchedAppWhenItUsesDataAndBuysAPacket() {
        final QuickBuyService service = Robolectric.buildService(QuickBuyService.class).create().get();
        watchedAppUsesData(5000L);
        // The service records which package it last showed the drawer for.
        assertEquals(WATCHED, QuickBuyService.getLastNotifiedPackage());
        final View drawer = windows(service).get(0);

        ((PacketDrawerView) drawer.findViewById(R.id.packet_drawer_view_dialog_purchase_packets)).selectPacket("p-maps-1d");
        drawer.findViewById(R.id.floating_action_button_packet_drawer_button).performClick();
        // Running the purchase job debits the packet: 100 minus 30 leaves the 70 checked below.
        bg.runJobs(ClientNetworkJob.TAG);

        assertEquals(70f, AccountManager.getInstance(bg.app).balance, 0.001f);
        assertTrue(PacketManager.getInstance(bg.app).hasActivePackets());
    }

    @Test
    public void serviceStartedBeforeRegistrationWatchesOnceTheKeyIsStored() {
        final AccountManager account = AccountManager.getInstance(bg.app);
        final String regInfo = account.gson.toJson(account.getRegInfo());
        // The serialized regInfo is taken before logout so it can be restored without registering
        // again.
        account.logout();
        final QuickBuyService service = Robolectric.buildService(QuickBuyService.class).create().get();
        account.saveValue("regInfo", regInfo);
        // The key is saved first, then announced, as the service needs both before it starts
        // watching.
        handled(new ActionEvent(ActionEvent.ActionType.REG_KEY_STORED));

        watchedAppUsesData(5000L);
        // Exactly one drawer window means the late-started service is now watching.
        assertEquals(1, windows(service).size());
    }

    /** The service ends while its drawer shows: the drawer goes with it, and the next service shows its own. */
    @Test
    public void drawerGoesWithTheServiceAndComesWithTheNext() {
        final QuickBuyService service = Robolectric.buildService(QuickBuyService.class).create().get();
        watchedAppUsesData(5000L);
        assertEquals(1, windows(service).size());
        service.onDestroy();
        // The main looper runs for one second so removal work the service posted can finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(windows(service).isEmpty());

        final QuickBuyService next = Robolectric.buildService(QuickBuyService.class).create().get();
        // 9000 is a further rise over the earlier 5000, so the new service sees new data use.
        watchedAppUsesData(9000L);
        assertEquals(1, windows(next).size());
    }
}
