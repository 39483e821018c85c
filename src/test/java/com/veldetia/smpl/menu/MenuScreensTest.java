/*
 * Exercises the history, settings and self-care screens and the quick-buy service, with an account
 * registered on the backend from withBackend. run enqueues a ClientNetworkJob request by type name
 * with a payload and then runs every job under ClientNetworkJob.TAG. A screen action that queues a
 * request therefore takes effect only after runJobs. Tests check views, stored settings and the
 * activities started.
 */
package com.veldetia.smpl.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import backend.BackendStub;

import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.QuickBuyService;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.registration.IntroActivity;
import com.veldetia.smpl.support.CurrencyFormatter;
import com.veldetia.smpl.support.MetaInfoHelper;


import lk.digimore.fwd.smpl.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The menu screens against the backend stand-in, with the account registered through the app. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private static final String MSISDN = "94770000009";
    /**
     * Settings key read back through SettingsActivity.getBooleanSetting.
     */
    private static final String DRAWER = "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER";

    private BackgroundApp env;
    private BackendStub stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        env = new BackgroundApp().withBackend();
        stub = env.stub;
        app = env.app;
        env.register(MSISDN);
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private void run(String type, Object payload) {
        // The type name is joined to the class-name prefix; the payload is passed on as given.
        ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob." + type, payload);
        runJobs();
    }

    private void runJobs() {
        env.runJobs(ClientNetworkJob.TAG);
    }

    @Test
    public void historyListsThePurchaseAndTheBalance() {
        stub.credit(MSISDN, 100f);
        // the battery state a device always has, read into the purchase meta info
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // Buys p-1h directly through a purchase request with its meta info, without going through
        // any screen.
        run("TYPE_PURCHASE", new InteractionModels.PacketWithMeta(PacketManager.getInstance(app).getPacketById("p-1h"),
                MetaInfoHelper.getInstance(app).buildMetaInfo()));

        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        // The history screen's data comes through the client network jobs, so they are run again
        // once it is open.
        runJobs();
        RecyclerView packets = history.findViewById(R.id.recycler_view_activity_history_packets);
        assertEquals(1, packets.getAdapter().getItemCount());
        TextView price = packets.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_view_history_packet_row_price);
        assertEquals(CurrencyFormatter.formatCurrency(20f), price.getText().toString());
        // Worked numbers: 100 credited, one p-1h purchase at 20, so the balance title shows 100 −
        // 20 = 80.
        assertEquals(app.getString(R.string.text_history_balance_msg_title, CurrencyFormatter.formatCurrency(80f)),
                ((TextView) history.findViewById(R.id.text_view_activity_history_balance_title)).getText().toString());
    }

    @Test
    public void unregisterClearsTheRegistrationAndOpensIntro() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.relative_layout_activity_settings_unregister).performClick();
        // The row opens the confirmation dialog; its positive button queues the unregister request
        // that runJobs sends.
        settings.unregisterDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runJobs();

        assertFalse(AccountManager.getInstance(app).isRegistered());
        // The intro screen is started on the application, as the next activity after
        // unregistering.
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaving settings while the unregister dialog shows closes the dialog. */
    @Test
    public void leavingSettingsClosesUnregisterDialog() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        screen.get().findViewById(R.id.relative_layout_activity_settings_unregister).performClick();
        // The dialog is opened and the screen is torn down without it being answered.
        screen.pause().stop().destroy();

        assertFalse(screen.get().unregisterDialog.isShowing());
    }

    /** A phone link goes to the dialer without the page spinner; a web link that names one loads in place. */
    @Test
    public void selfCarePhoneLinksOpenTheDialer() {
        SelfCareActivity selfCare = Robolectric.setupActivity(SelfCareActivity.class);
        WebView web = selfCare.findViewById(R.id.web_view_activity_self_care);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View spinner = selfCare.findViewById(R.id.progressBar);
        // The spinner is set to GONE first, so any change the link handling makes to it would
        // show.
        spinner.setVisibility(View.GONE);

        // true means the client handled the tel: link itself, by starting an ACTION_DIAL activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0771234567"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(selfCare).getNextStartedActivity().getAction());
        assertEquals(View.GONE, spinner.getVisibility());
        // A https link that only contains "tel:" in its query is not taken over: false is returned
        // and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/contact?call=tel:0771234567"));
        assertNull(shadowOf(selfCare).getNextStartedActivity());
    }

    @Test
    public void drawerSettingPersistsAndStopsQuickBuy() {
        // The service is started first so the test can observe it stopping itself.
        QuickBuyService quickBuy = Robolectric.setupService(QuickBuyService.class);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // One click on the row turns the drawer setting off here, as the assertions below show.
        settings.findViewById(R.id.relative_layout_activity_settings_enable_drawer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SettingsActivity.getBooleanSetting(app, DRAWER));
        assertTrue(shadowOf(quickBuy).isStoppedBySelf());
        // A new settings screen reads the stored value, so an unchecked switch shows the setting
        // was persisted.
        settings = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_activity_settings_enable_drawer_button)).isChecked());
    }
}
