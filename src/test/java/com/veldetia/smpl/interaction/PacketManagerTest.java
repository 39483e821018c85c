/*
 * Checks how PacketManager picks the packets to show. For each duration only the cheapest
 * available packet is listed: one the balance can't cover is disabled, an expired one is hidden,
 * and a trial packet greys out the rest. It also checks that a lowercase weekday name makes a
 * packet unavailable without hanging the check, and that isAvailableToApp follows the app map of
 * the active packets. setUp resets the singletons and gives the account a balance of 10.
 */
package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldetia.smpl.Singletons;
import com.veldetia.smpl.config.ConfigProvider;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.database.DatabaseHelper;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.support.PacketAvailability;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketManagerTest {

    private final Gson gson = new Gson();
    private PacketManager pm;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(DatabaseHelper.class, ConfigReader.class, ConfigProvider.class, AccountManager.class, PacketManager.class);
        Application app = RuntimeEnvironment.getApplication();
        // This balance is what packet costs are judged against in the first test.
        AccountManager.getInstance(app).balance = 10f;
        pm = PacketManager.getInstance(app);
    }

    /**
     * Feeds the packets through updatePackets with no pokes and returns each visible id with "+"
     * when enabled or "-" when disabled, such as "day+".
     */
    private List<String> visible(String packetsJson) {
        List<Packet> packets = gson.fromJson(packetsJson, new TypeToken<List<Packet>>() {}.getType());
        pm.updatePackets(packets, new ArrayList<Poke>());
        List<String> result = new ArrayList<>();
        for (Packet p : pm.getVisiblePackets()) {
            result.add(p.getId() + (p.getEnabled() ? "+" : "-"));
        }
        return result;
    }

    @Test
    public void cheapestAvailablePacketPerDurationIsShownAndTrialGreysOutTheRest() {
        // day (5) and day2 (8) share P1D, so only day is shown; week costs 20, more than 10;
        // gone's EventEnd in 2000 has passed.
        String offer = "{id:'day',duration:'P1D',cost:5},{id:'day2',duration:'P1D',cost:8},"
                + "{id:'week',duration:'P7D',cost:20},"
                + "{id:'gone',duration:'PT1H',cost:1,availability:[{name:'EventEnd',stringValue:'2000-01-01T00:00:00Z'}]}";
        // too expensive for the balance of 10 means disabled
        assertEquals(List.of("day+", "week-"), visible("[" + offer + "]"));
        // The expired packet is still kept by id, marked hidden instead of being dropped.
        assertTrue(pm.getPacketById("gone").getHidden());

        // Adding the zero-cost trial packet puts it first and enabled, while day and week are both
        // disabled.
        assertEquals(List.of("trial+", "day-", "week-"),
                visible("[" + offer + ",{id:'trial',duration:'PT1H',cost:0,availability:[{name:'Trial',boolValue:true}]}]"));
    }

    @Test
    public void packetOnWeekdaysOfAnotherSpellingIsUnavailable() throws Exception {
        // The weekday is spelled in lowercase, "monday".
        Packet packet = gson.fromJson("{id:'mon',duration:'P1D',availability:[{name:'EventWeekdays',strListValue:['monday']}]}", Packet.class);
        // checked off the test thread, so a check that never ends fails here
        assertFalse(CompletableFuture.supplyAsync(() -> PacketAvailability.isAvailableAt(packet, new DateTime()).available)
                .get(30, TimeUnit.SECONDS));
    }

    @Test
    public void activePacketCoversOnlyItsApps() {
        ActivePacket active = gson.fromJson("{duration:'P1D',activation:'2024-01-01T00:00:00Z',"
                + "availability:[{name:'Apps',mapValue:{Chat:'com.chat'}}]}", ActivePacket.class);
        // Before any packet is active, no app is covered.
        assertFalse(pm.isAvailableToApp("com.chat"));
        pm.activePacketInfo.setActivePackets(Collections.singletonList(active));
        // The active packet's Apps map lists only com.chat, so another package stays uncovered.
        assertTrue(pm.isAvailableToApp("com.chat"));
        assertFalse(pm.isAvailableToApp("com.other"));
    }
}
