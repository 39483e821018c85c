/*
 * Checks that UserBehaviour, listening on the event bus, turns off the packet drawer setting after
 * three quick-buy dismissals. It also checks that a later sync success turns the setting back on
 * once the balance covers a listed packet. BackgroundApp supplies a new event bus and singletons
 * for the application.
 */
package com.veldetia.smpl.intelligence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.QuickBuyEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserBehaviourTest {

    private static final String DRAWER = "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER";

    @Test
    public void drawerTurnedOffAfterDismissalsOnLowBalanceComesBackWithBalance() throws Exception {
        final Application app = new BackgroundApp().app;
        // Built before anything is posted so that it can receive the dismissal events.
        UserBehaviour.getInstance(app);
        // The test expects three dismissals in a row to turn the drawer off.
        for (int i = 0; i < 3; i++) {
            EventBus.getDefault().post(new QuickBuyEvent(QuickBuyEvent.QuickBuyAction.QUICK_BUY_DISMISSED));
        }
        assertFalse(SettingsActivity.getBooleanSetting(app, DRAWER));

        // With a balance of 10 the one-day packet costing 5 is affordable; the sync success then
        // brings the drawer back.
        AccountManager.getInstance(app).balance = 10f;
        PacketManager.getInstance(app).updatePackets(Collections.singletonList(
                new Gson().fromJson("{id:'day',duration:'P1D',cost:5}", Packet.class)), new ArrayList<Poke>());
        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.SYNC_SUCCESS));
        assertTrue(SettingsActivity.getBooleanSetting(app, DRAWER));
    }
}
