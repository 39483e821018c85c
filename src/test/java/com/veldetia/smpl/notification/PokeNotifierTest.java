/*
 * Checks timed notifications built from pokes after registration. The sync's poke is shown, and
 * its tap opens the main screen on its packet. A quiet-hours end time written as "08:" does not
 * hold it back. A separately scheduled id shows the disable-quick-buy title. Setup fixes the Joda
 * clock at noon and teardown sets it back to the system clock. Each test fires notifications by
 * running the "fire_timed_notification" jobs.
 */
package com.veldetia.smpl.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.pojo.ClientConfig;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PokeNotifierTest {

    private BackgroundApp bg;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        bg = new BackgroundApp().withBackend();
        notifications = bg.app.getSystemService(NotificationManager.class);
        // outside the do-not-disturb hours
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(12, 0, 0, 0).getMillis());
        // Registering after the clock is fixed means whatever the registration schedules is timed
        // against noon.
        bg.register("94770000101");
    }

    @After
    public void tearDown() {
        // The system clock is restored so later tests do not run at a fixed time.
        DateTimeUtils.setCurrentMillisSystem();
        bg.stop();
    }

    @Test
    public void pokeFromSyncIsNotifiedAndItsClickOpensItsPacket() throws Exception {
        // Fires the timed notification left scheduled by the registration's sync.
        bg.runJobs("fire_timed_notification");
        Notification notification = shadowOf(notifications).getNotification(66554433);
        assertEquals("A week for less", shadowOf(notification).getContentTitle().toString());

        notification.contentIntent.send();
        // Sending the content intent and idling lets the started activity be recorded on the
        // application shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(bg.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The tap carries the poke's packet id as an extra, so the main screen opens with p-7d
        // selected.
        assertEquals("p-7d", main.getStringExtra("com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED"));
        // Tapping also records the poke as interacted with.
        assertTrue(PokeNotifier.getInstance(bg.app).pokesInteracted.contains("poke-week"));
    }

    @Test
    public void quietHoursEndingWithAColonStillLetPokesThrough() {
        ConfigReader.getInstance(bg.app).saveConfig(new Gson().fromJson("{version:9,configs:["
                + "{name:'dnd_mode_end_time',value:'08:',type:'string',enabled:true}]}", ClientConfig.class));
        bg.runJobs("fire_timed_notification");
        assertNotNull(shadowOf(notifications).getNotification(66554433));
    }

    @Test
    public void disableQuickBuyShowsItsOwnNotification() {
        // Scheduling this id on its own gives a notification with its own title, separate from the
        // sync's poke.
        TimedNotificationJob.scheduleNotification(12341234);
        bg.runJobs("fire_timed_notification");

        assertEquals(bg.app.getString(lk.digimore.fwd.smpl.R.string.notification_disable_quick_buy_title),
                shadowOf(shadowOf(notifications).getNotification(12341234)).getContentTitle().toString());
    }
}
