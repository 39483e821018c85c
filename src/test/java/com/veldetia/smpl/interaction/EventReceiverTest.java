/*
 * Drives SMS and locale handling through real broadcasts against the backend started in setUp. An
 * SMS from the expected sender fills the five code fields and completes registration, while one
 * from another sender changes nothing. A locale change posts the rewards notification again until
 * it has been tapped. tearDown stops the backend so the next test can bind its port.
 */
package com.veldetia.smpl.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.evernote.android.job.JobManager;
import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.jobs.TimedNotificationJob;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.registration.InputCodeActivity;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.registration.RegistrationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import lk.digimore.fwd.smpl.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventReceiverTest {

    /**
     * The backend's codeFor gives the registration code it expects for this number.
     */
    private static final String MSISDN = "94770000102";
    private BackgroundApp bg;

    @Before
    public void setUp() throws Exception {
        bg = new BackgroundApp().withBackend();
    }

    @After
    public void tearDown() {
        bg.stop();
    }

    /** An SMS_RECEIVED broadcast of one GSM message from the alphanumeric sender. */
    private void receiveSms(String sender, String text) throws Exception {
        // Builds one SMS PDU by hand from the sender and text, then broadcasts it.
        final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        final byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        // The third byte is derived from the sender length; for "Smpl" it is (4 * 7 + 3) / 4 = 7
        // with integer division.
        pdu.write(new byte[]{0, 4, (byte) ((sender.length() * 7 + 3) / 4), (byte) 0xD0}, 0, 4);
        // Copies the packed sender from its second byte on, leaving out its first byte.
        pdu.write(address, 1, address.length - 1);
        pdu.write(new byte[]{0, 0, 0x42, 0x10, 0x10, 0x21, 0, 0, 0}, 0, 9);
        final byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        pdu.write(body, 0, body.length);
        bg.app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Runs main looper work due within one second, so the receiver and anything it posts with
        // a short delay have run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Joins the text of the five digit fields in order; it is empty when nothing was filled in.
     */
    private static String shownCode(Activity screen) {
        final StringBuilder code = new StringBuilder();
        for (int id : new int[]{R.id.edit_text_activity_registration_input_code_digit_0, R.id.edit_text_activity_registration_input_code_digit_1,
                R.id.edit_text_activity_registration_input_code_digit_2, R.id.edit_text_activity_registration_input_code_digit_3,
                R.id.edit_text_activity_registration_input_code_digit_4}) {
            code.append(((TextView) screen.findViewById(id)).getText());
        }
        return code.toString();
    }

    @Test
    public void smsWithTheCodeFillsTheCodeScreenAndRegisters() throws Exception {
        bg.phaseOne(MSISDN);
        // Set in both SMS tests, so in the other test the message is rejected for its sender
        // alone.
        RegistrationManager.getInstance(bg.app).registrationActive = true;
        final InputCodeActivity screen = Robolectric.setupActivity(InputCodeActivity.class);

        receiveSms("Smpl", "Your code: " + bg.stub.codeFor(MSISDN));
        assertEquals(bg.stub.codeFor(MSISDN), shownCode(screen));
        // Running the queued network jobs sends the code to the backend; the account counts as
        // registered only after that.
        bg.runJobs(ClientNetworkJob.TAG);
        assertTrue(AccountManager.getInstance(bg.app).isRegistered());
    }

    @Test
    public void smsFromAnotherSenderIsIgnored() throws Exception {
        RegistrationManager.getInstance(bg.app).registrationActive = true;
        final InputCodeActivity screen = Robolectric.setupActivity(InputCodeActivity.class);

        receiveSms("Other", "Your code: 12345");
        assertEquals("", shownCode(screen));
        // Nothing reached RegistrationStore either, so the foreign code was not kept anywhere.
        assertNull(RegistrationStore.getInstance(bg.app).getCode());
    }

    @Test
    public void localeChangeReshowsTheRewardsNotificationUntilItIsTapped() throws Exception {
        bg.register(MSISDN);
        // without the poke the sync scheduled, which quiet hours would hold back with the others
        JobManager.instance().cancelAllForTag("fire_timed_notification");
        // runJobs executes only requests whose start is at most 1 ms away, so this needs the
        // notification to be due at once.
        TimedNotificationJob.scheduleNotification(22223333);
        bg.runJobs("fire_timed_notification");
        final NotificationManager notifications = bg.app.getSystemService(NotificationManager.class);
        // Kept so its content intent can be sent later, as a tap would.
        final Notification rewards = shadowOf(notifications).getNotification(22223333);

        // Clearing the shade first means any notification found afterwards was posted by the
        // locale change.
        notifications.cancelAll();
        localeChanged();
        assertNotNull(shadowOf(notifications).getNotification(22223333));
        // Only the rewards notification comes back; the one with id 45674567 must not be posted.
        assertNull(shadowOf(notifications).getNotification(45674567));

        rewards.contentIntent.send();
        // Idling lets the tap's handling run before the next locale change, which then must post
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        notifications.cancelAll();
        localeChanged();
        assertNull(shadowOf(notifications).getNotification(22223333));
    }

    /**
     * Broadcasts the change, idles the main looper so the receiver runs, then runs any timed
     * notification job it scheduled.
     */
    private void localeChanged() {
        bg.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        bg.runJobs("fire_timed_notification");
    }
}
