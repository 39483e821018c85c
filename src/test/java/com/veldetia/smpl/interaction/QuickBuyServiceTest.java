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
    private static final int WATCHED_UID = 10123;

    private BackgroundApp bg;

    @Before
    public void setUp() throws Exception {
        bg = new BackgroundApp().withBackend();
        bg.register(MSISDN);
        bg.stub.credit(MSISDN, 100f);
        ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
        bg.runJobs(ClientNetworkJob.TAG);
        AccountManager.getInstance(bg.app).getRegInfo().markTutorialDone();

        bg.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // on mobile data, usage access and overlay allowed, the watched app in front
        shadowOf(bg.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        for (String op : new String[]{AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW}) {
            shadowOf(bg.app.getSystemService(AppOpsManager.class)).setMode(op, android.os.Process.myUid(), bg.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        }
        bg.install(WATCHED, WATCHED_UID);
        shadowOf(bg.app.getSystemService(UsageStatsManager.class)).addEvent(WATCHED, System.currentTimeMillis(), 1);
        bg.mobileBytes(WATCHED_UID, 1000L);
    }

    @After
    public void tearDown() {
        bg.stop();
    }

    /** The service's overlay windows once the watched app has used data up to the count and the radio has gone idle. */
    private List<View> windowsAfterData(QuickBuyService service, long bytes) {
        bg.mobileBytes(WATCHED_UID, bytes);
        // the radio goes idle after the transfer
        EventBus.getDefault().post(new DeviceEvent(DeviceEvent.DeviceEventType.RADIO_DOWN));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void drawerShowsOverTheWatchedAppWhenItUsesDataAndBuysAPacket() {
        final QuickBuyService service = Robolectric.buildService(QuickBuyService.class).create().get();
        final View drawer = windowsAfterData(service, 5000L).get(0);
        assertEquals(WATCHED, QuickBuyService.getLastNotifiedPackage());

        ((PacketDrawerView) drawer.findViewById(R.id.packet_drawer_view_dialog_purchase_packets)).selectPacket("p-maps-1d");
        drawer.findViewById(R.id.floating_action_button_packet_drawer_button).performClick();
        bg.runJobs(ClientNetworkJob.TAG);

        assertEquals(70f, AccountManager.getInstance(bg.app).balance, 0.001f);
        assertTrue(PacketManager.getInstance(bg.app).hasActivePackets());
    }

    /** The service ends while its drawer shows: the drawer goes with it, and the next service shows its own. */
    @Test
    public void drawerGoesWithTheServiceAndComesWithTheNext() {
        final QuickBuyService service = Robolectric.buildService(QuickBuyService.class).create().get();
        assertEquals(1, windowsAfterData(service, 5000L).size());
        service.onDestroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews().isEmpty());

        final QuickBuyService next = Robolectric.buildService(QuickBuyService.class).create().get();
        assertEquals(1, windowsAfterData(next, 9000L).size());
    }
}
