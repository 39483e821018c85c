/*
 * Drives purchases, packet selection, poke deletion and top-up through MainActivity and
 * TopUpActivity, with an account registered on the backend from withBackend. Setup clears
 * MainActivity's static drawerController by reflection, grants permissions, sends a sticky battery
 * broadcast and registers. buy opens the main screen, selects a packet row and taps the drawer
 * button. It then runs the client network jobs and reads back the static controller that handled
 * the purchase. Tests credit the backend account and sync when the app must know the balance. They
 * check the controller state, the account balance, the active packets and the screen texts.
 */
package com.veldetia.smpl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.layout.PacketAdapter;
import com.veldetia.smpl.layout.PacketDrawerView;
import com.veldetia.smpl.layout.PurchaseController;
import com.veldetia.smpl.menu.TopUpActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.Poke;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The main screen's purchase and the top-up against the backend stand-in, the account registered through the app. */
@RunWith(RobolectricTestRunner.class)
public class MainPurchaseTest {

    private static final String MSISDN = "94770000008";

    private BackgroundApp env;
    private Application app;
    private MainActivity main;
    /**
     * Reflective handle on MainActivity's static drawerController, read and cleared with a null
     * target.
     */
    private Field controller;

    @Before
    public void setUp() throws Exception {
        env = new BackgroundApp().withBackend();
        app = env.app;
        controller = MainActivity.class.getDeclaredField("drawerController");
        controller.setAccessible(true);
        // The field is static, so a controller left by an earlier test would survive; clearing it
        // makes buy return only this test's controller.
        controller.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // as a device always has
        env.register(MSISDN);
        // Fails early when registration did not succeed, so later failures point at the purchase
        // itself.
        assertTrue(AccountManager.getInstance(app).isRegistered());
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private void runJobs() {
        env.runJobs(ClientNetworkJob.TAG);
    }

    private void sync() {
        // A sync copies the backend's current account state, including the credited balance, into
        // the app.
        ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
        runJobs();
    }

    /** Opens the main screen, selects the packet in the drawer and confirms. */
    private PurchaseController buy(String packetId) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View drawer = main.findViewById(R.id.packet_drawer_view_activity_main_packets);
        RecyclerView packets = (RecyclerView) drawer.findViewById(R.id.recycler_view_packet_drawer_packets);
        PacketAdapter adapter = (PacketAdapter) packets.getAdapter();
        int position = adapter.indexOfPacketId(packetId);
        // indexOfPacketId gives a negative value when the packet is not in the adapter, so this
        // catches a catalogue without it.
        assertTrue(position >= 0);
        // Clicking the row selects the packet that the drawer's button then buys.
        packets.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowChoreographer.setPaused(true); // no more frames: the confirming spinner would turn on and on
        // The button only queues the purchase request; runJobs sends it.
        drawer.findViewById(R.id.floating_action_button_packet_drawer_button).performClick();
        runJobs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drawer shows the result
        // Reading with a null target returns the static controller that the purchase created.
        return (PurchaseController) controller.get(null);
    }

    @Test
    public void buysSelectedPacketWithCreditedBalance() throws Exception {
        env.stub.credit(MSISDN, 600f);
        sync();
        // Worked numbers: 600 is credited and synced, and the balance afterwards is 100, so p-7d
        // costs 500 on this backend.
        PurchaseController controller = buy("p-7d");

        assertTrue(controller.isSuccessful());
        assertEquals(100f, AccountManager.getInstance(app).balance, 0.001f);
        assertTrue(PacketManager.getInstance(app).hasActivePackets());
        // A non-empty duration text shows that the main screen displays the newly active packet.
        assertFalse(((TextView) main.findViewById(R.id.text_view_activity_main_status_duration_2)).getText().toString().isEmpty());
    }

    /** The balance the app last synced was spent elsewhere: the backend refuses and the drawer says so. */
    @Test
    public void tooLittleBalanceShowsNotEnoughBalance() throws Exception {
        env.stub.credit(MSISDN, 600f);
        sync();
        // The backend drops to 0 without another sync, so the app still shows 600 and offers the
        // purchase while the backend refuses it.
        env.stub.credit(MSISDN, -600f);
        PurchaseController controller = buy("p-7d");

        assertTrue(controller.isInsufficientBalance());
        // Balance is 0 after the refusal, although 600 was last synced, so the app took the
        // backend's figure.
        assertEquals(0f, AccountManager.getInstance(app).balance, 0.001f);
        assertFalse(PacketManager.getInstance(app).hasActivePackets());
        assertEquals(app.getString(R.string.err_not_balance),
                ((TextView) main.findViewById(R.id.text_view_packet_drawer_title)).getText().toString());
    }

    /** Picking another packet moves the one highlight there, and it stays on that packet when the list is reordered. */
    @Test
    public void selectionStaysOnThePickedPacket() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PacketDrawerView drawer = main.findViewById(R.id.packet_drawer_view_activity_main_packets);
        RecyclerView packets = drawer.findViewById(R.id.recycler_view_packet_drawer_packets);
        PacketAdapter adapter = (PacketAdapter) packets.getAdapter();
        packets.findViewHolderForAdapterPosition(adapter.indexOfPacketId("p-7d")).itemView.performClick();
        // Selects another packet programmatically after p-7d was picked by click.
        drawer.selectPacket("p-welcome-1h");
        shadowOf(Looper.getMainLooper()).idle();
        int highlighted = 0;
        for (int i = 0; i < packets.getChildCount(); i++) {
            highlighted += packets.getChildAt(i).isSelected() ? 1 : 0;
        }
        // Exactly one highlighted row means the earlier row lost its highlight when the new one
        // gained it.
        assertEquals(1, highlighted);

        Collections.reverse(PacketManager.getInstance(app).packets);
        // Reversing the manager's list in place and posting SYNC_SUCCESS rebuilds the list in a
        // new order; the selected id must stay p-welcome-1h, not the packet now at the old
        // position.
        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.SYNC_SUCCESS));
        assertEquals("p-welcome-1h", adapter.getSelectedPacketId());
    }

    /** Leaving the main screen right after a top-up: the pending top-up note is dropped. */
    @Test
    public void leavingRightAfterTopUpIsQuiet() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent("TOP_UP")).setup();
        // The activity started for the TOP_UP intent is answered with RESULT_OK, as a finished
        // top-up would be.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        screen.pause().stop().destroy();
        // Advancing the looper a second after destruction runs any delayed work posted for the
        // result; the test passes when nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A client poke without text can still be long-pressed and its delete tapped. */
    @Test
    public void pokeWithoutTextTakesDelete() {
        PacketManager manager = PacketManager.getInstance(app);
        // Adds one client poke with an empty langs list and no text, linked to p-welcome-1h, while
        // keeping the current packets.
        manager.updatePackets(manager.packets, Collections.singletonList(AccountManager.getInstance(app).gson.fromJson(
                "{id:'poke-bare',type:'poke',targets:['client'],packetids:['p-welcome-1h'],priority:3,langs:[]}", Poke.class)));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The poke is expected on the first page of the poke view pager.
        View page = ((ViewGroup) main.findViewById(R.id.viewpager_poke)).getChildAt(0);
        page.findViewById(R.id.relative_layout_packet_drawer_ad_rect).performLongClick();
        // The long press brings up the delete control; the test passes when tapping it throws
        // nothing.
        page.findViewById(R.id.image_view_packet_drawer_ad_delete).performClick();
    }

    /** The stand-in refuses every top-up code: the screen says so and stays, reporting no top-up. */
    @Test
    public void refusedTopUpCodeKeepsTopUpScreen() {
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class).setup().get();
        ((EditText) topUp.findViewById(R.id.edit_text_activity_top_up_code)).setText("12345");
        // The code request is queued by the tap and sent by runJobs.
        topUp.findViewById(R.id.button_activity_top_up_button).performClick();
        runJobs();

        assertEquals(app.getString(R.string.text_top_up_failed),
                ((TextView) topUp.findViewById(R.id.text_view_activity_top_up_msg)).getText().toString());
        assertFalse(topUp.isFinishing());
        // No top-up is reported: the activity keeps running and its result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(topUp).getResultCode());
    }
}
