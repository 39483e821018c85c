/*
 * Drives the registration screens under Robolectric against the in-memory backend (BackendStub)
 * that each test gets from a fresh BackgroundApp environment. Screens are walked with next(),
 * which reads the intent the current activity started, checks its target class and builds that
 * activity from the same intent. Network jobs the screens queue stay queued until runJobs() runs
 * them, so a test decides when each registration phase reaches the backend. The one-time code is
 * read back from the backend with stub.codeFor.
 */
package com.veldetia.smpl.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.veldetia.smpl.BackgroundApp;
import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.Singletons;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.support.StringFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendStub;
import lk.digimore.fwd.smpl.R;

/**
 * The registration screens against the backend stand-in, with the network jobs run the way the
 * job service runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {

    /**
     * Local form of the number, as typed on the keypad.
     */
    private static final String NUMBER = "0771234567";
    /**
     * NUMBER with calling code 94 and no leading 0, as normalizeNumber turns it (see
     * PhoneNumberHelperTest); the backend keys its one-time codes by this form, so codeFor must be
     * asked with it.
     */
    private static final String MSISDN = "94771234567";

    private BackgroundApp env;
    private BackendStub stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new environment per test, so no registration, queued job or backend account carries
        // over between tests; tearDown stops it again.
        env = new BackgroundApp().withBackend();
        app = env.app;
        stub = env.stub;
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void numberAndIssuedCodeRegister() {
        Activity intro = Robolectric.setupActivity(IntroActivity.class);
        intro.findViewById(R.id.text_view_activity_registration_intro_button).performClick();
        Activity orderSim = next(intro, OrderSimActivity.class);
        orderSim.findViewById(R.id.card_view_activity_registration_order_sim_one).performClick();
        Activity permissions = next(orderSim, PermissionsActivity.class);
        // The three permissions are granted before the permissions screen's button is pressed, so
        // they are already held when it is clicked.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.findViewById(R.id.text_view_activity_registration_permissions_button).performClick();
        Activity number = next(permissions, InputNumberActivity.class);

        // enterNumber has already run phase one, so by the next line the backend holds a code for
        // MSISDN; without that run codeFor returns null and type fails on it.
        Activity code = next(enterNumber(number, NUMBER), InputCodeActivity.class);
        type(code, stub.codeFor(MSISDN));
        // Runs phase two, the request signed with the typed code; the outro screen is only started
        // once it has been answered.
        runJobs();

        next(code, OutroActivity.class);
        assertTrue(AccountManager.getInstance(app).isRegistered());
    }

    @Test
    public void termsShowTheMandatorySections() {
        Activity intro = Robolectric.setupActivity(IntroActivity.class);
        intro.findViewById(R.id.text_view_activity_registration_intro_body).performClick();
        Activity terms = next(intro, TermsConditionsApprovalActivity.class);
        // The terms list must show exactly the number of sections given by
        // terms_conditions_sections_mandatory.
        assertEquals(app.getResources().getInteger(R.integer.terms_conditions_sections_mandatory),
                ((RecyclerView) terms.findViewById(R.id.recycler_view_activity_terms_conditions_approval_sections))
                        .getAdapter().getItemCount());
    }

    @Test
    public void missingSimShowsWarnings() {
        // Set before the activity is created, so the number screen sees no SIM from the start.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        InputNumberActivity number = Robolectric.setupActivity(InputNumberActivity.class);
        // Lets the posted work run so the warnings sheet is added before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(number.getSupportFragmentManager().findFragmentByTag(
                "com.veldetia.smpl.registration.WarningsBottomSheet.TAG") instanceof RegistrationWarningsSheet);
    }

    @Test
    public void malformedNumberStaysWithError() {
        InputNumberActivity number = Robolectric.setupActivity(InputNumberActivity.class);
        enterNumber(number, "12345");
        // A five-digit number starts no activity and leaves the error text on the number field's
        // frame.
        assertNull(shadowOf(number).getNextStartedActivity());
        assertEquals(number.getString(R.string.text_registration_number_msg_error),
                number.editFrame.getError().toString());
    }

    /** A held delete that the gesture's parent takes over deletes once and stops repeating. */
    @Test
    public void cancelledDeleteStopsRepeating() {
        Activity number = Robolectric.setupActivity(InputNumberActivity.class);
        EditText field = number.findViewById(R.id.text_input_layout_activity_registration_input_number_edit);
        field.setText(NUMBER);
        field.setSelection(NUMBER.length());
        View delete = number.findViewById(R.id.keypad_template_key_delete);
        // DOWN deletes one digit at once; the CANCEL that follows must stop the repeat before it
        // fires.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // One second of looper time would give a repeating delete time to run; the result must
        // still be "077123456", exactly one digit shorter.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(NUMBER.substring(0, NUMBER.length() - 1), field.getText().toString());
        assertFalse(delete.isPressed());
    }

    @Test
    public void wrongCodeIsRefused() {
        Activity number = Robolectric.setupActivity(InputNumberActivity.class);
        InputCodeActivity code = (InputCodeActivity) next(enterNumber(number, NUMBER),
                InputCodeActivity.class);
        // Picks a five-digit code sure to differ from the issued one: "22222" if the issued code
        // is "11111", otherwise "11111".
        type(code, stub.codeFor(MSISDN).equals("11111") ? "22222" : "11111");
        runJobs();

        assertEquals(InputCodeActivity.AuthState.AUTHENTICATION_ERROR_CODE_INVALID, code.state);
        assertEquals(View.VISIBLE, code.errorView.getVisibility());
        assertFalse(code.errorView.getText().toString().isEmpty());
        assertFalse(AccountManager.getInstance(app).isRegistered());

        // left before the error is reset: the fresh code entry never runs
        shown.pause().stop().destroy();
        // Three seconds of looper time pass after the code screen (shown, set by next) is
        // destroyed, and the state must still be the error.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(InputCodeActivity.AuthState.AUTHENTICATION_ERROR_CODE_INVALID, code.state);
    }

    @Test
    public void leftNumberScreenKeepsNoTimeout() {
        // A controller, not setupActivity, so the test can later pause, stop and destroy the
        // screen itself.
        ActivityController<InputNumberActivity> controller = Robolectric.buildActivity(InputNumberActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.text_input_layout_activity_registration_input_number_edit))
                .setText(NUMBER);
        // Continue is pressed but runJobs is not called, so phase one never gets its answer and
        // the screen stays waiting.
        press(controller.get(), R.id.keypad_template_key_continue);
        controller.pause().stop().destroy();
        // A full minute passes after destroy; no timeout may move the state off
        // WAITING_AUTHENTICATION.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(InputNumberActivity.InputState.WAITING_AUTHENTICATION, controller.get().state);
    }

    @Test
    public void codeMessageFollowsTheSmsPermission() {
        ActivityController<InputCodeActivity> controller = Robolectric.buildActivity(InputCodeActivity.class,
                new Intent().putExtra("com.veldetia.smpl.registration.InputNumberActivity.EXTRA_MSG_NUMBER", NUMBER)).setup();
        // RECEIVE_SMS is granted while the screen is stopped, so only the restart and resume can
        // pick it up.
        controller.pause().stop();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
        controller.restart().resume();
        // After resume the switcher must show the waiting message with the number, the first part
        // of what StringFormatter returns.
        assertEquals(StringFormatter.format(app, R.string.text_registration_number_msg_waiting, NUMBER).first(),
                ((TextView) controller.get().messageSwitcher.getCurrentView()).getText().toString());
    }

    @Test
    public void shortReferrerCodeIsRefused() {
        ShareRedeemActivity redeem = Robolectric.setupActivity(ShareRedeemActivity.class);
        ((EditText) redeem.findViewById(R.id.edit_text_activity_registration_share_redeem_code))
                .setText("AB12");
        redeem.findViewById(R.id.floating_action_button_activity_registration_share_redeem_button)
                .performClick();

        assertEquals(redeem.getString(R.string.text_registration_share_redeem_code_error_short, 6),
                ((TextInputLayout) redeem.findViewById(
                        R.id.text_input_layout_activity_registration_share_redeem_code_frame))
                        .getError().toString());
        // The refusal is local: no redeem job may be queued.
        assertEquals(0, BackgroundApp.queued("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE"));
    }

    @Test
    public void skippedTutorialEndsRegistrationOnMainScreen() throws Exception {
        AccountManager account = AccountManager.getInstance(app);
        // An empty RegInfo stored under "regInfo" and an active registration are the state the
        // showcase expects at the end of registration.
        account.saveValue("regInfo", account.gson.toJson(new RegInfo()));
        RegistrationManager.getInstance(app).registrationActive = true;
        Activity showcase = Robolectric.setupActivity(ShowcaseActivity.class);
        showcase.findViewById(R.id.button_toolbar_showcase_button).performClick();

        // started together: the extra info screen on top of the main screen
        Activity extraInfo = next(showcase, ExtraInfoActivity.class);
        // getNextStartedActivity hands out the started intents in order; next took the extra info
        // screen, so this one must be the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(showcase).getNextStartedActivity().getComponent().getClassName());
        // isTutorialDone is asked on a fresh AccountManager, so the flag must come from what the
        // showcase saved, not from the instance it used.
        Singletons.reset(AccountManager.class);
        assertTrue(AccountManager.getInstance(app).isTutorialDone());

        extraInfo.findViewById(R.id.button_activity_registration_extra_info_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the extra info button must also finish the showcase once the looper has run.
        assertTrue(showcase.isFinishing());
    }

    @Test
    public void actedPurchaseEndsTutorial() {
        AccountManager account = AccountManager.getInstance(app);
        account.saveValue("regInfo", account.gson.toJson(new RegInfo()));
        // Two free packets, a day and a week, so a purchase needs no balance.
        List<Packet> packets = account.gson.fromJson("[{id:'day',duration:'P1D',cost:0},"
                + "{id:'week',duration:'P7D',cost:0}]", new TypeToken<List<Packet>>() {}.getType());
        PacketManager.getInstance(app).updatePackets(packets, new ArrayList<Poke>());
        Activity showcase = Robolectric.setupActivity(ShowcaseActivity.class);
        // Gives the showcase time to load the packet drawer before a packet is picked.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        ((RecyclerView) showcase.findViewById(R.id.recycler_view_packet_drawer_packets))
                .getChildAt(0).performClick();
        showcase.findViewById(R.id.floating_action_button_packet_drawer_button).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);

        assertEquals(MainActivity.class.getName(),
                shadowOf(showcase).getNextStartedActivity().getComponent().getClassName());
        assertTrue(showcase.isFinishing());
        // Here the same AccountManager instance is asked, unlike in
        // skippedTutorialEndsRegistrationOnMainScreen.
        assertTrue(account.isTutorialDone());
    }

    /** Types the number and presses continue; phase one runs. Returns the number screen. */
    private Activity enterNumber(Activity number, String digits) {
        ((EditText) number.findViewById(R.id.text_input_layout_activity_registration_input_number_edit))
                .setText(digits);
        // Pressed with raw touch events, not performClick, as the keypad keys act on touches.
        press(number, R.id.keypad_template_key_continue);
        // Runs the queued phase one job, so the backend issues the one-time code.
        runJobs();
        // The number screen is returned because next() reads the code screen from the intent it
        // started.
        return number;
    }

    /** Types the code on the keypad of the code screen. */
    private void type(Activity code, String digits) {
        // Key ids indexed by digit: keys[7] is the key for '7'.
        int[] keys = {R.id.keypad_template_key_0, R.id.keypad_template_key_1,
                R.id.keypad_template_key_2, R.id.keypad_template_key_3, R.id.keypad_template_key_4,
                R.id.keypad_template_key_5, R.id.keypad_template_key_6, R.id.keypad_template_key_7,
                R.id.keypad_template_key_8, R.id.keypad_template_key_9};
        for (char c : digits.toCharArray()) {
            // c - '0' turns the character into its index, e.g. '4' - '0' = 4, so digits may hold
            // only 0 to 9.
            press(code, keys[c - '0']);
        }
    }

    private static void press(Activity activity, int keyId) {
        View key = activity.findViewById(keyId);
        // DOWN then UP at time 0, a tap with no held interval for any repeat.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void runJobs() {
        // Runs only the jobs queued under ClientNetworkJob.TAG.
        env.runJobs(ClientNetworkJob.TAG);
    }

    /**
     * Controller of the screen last opened by next(), kept so a test can drive its lifecycle
     * afterwards.
     */
    private ActivityController<? extends Activity> shown;

    private Activity next(Activity from, Class<? extends Activity> expected) {
        // Takes the next started intent; it fails here if the activity started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the new screen receives its extras; setup runs it
        // through create, start and resume.
        shown = Robolectric.buildActivity(expected, intent);
        return shown.setup().get();
    }
}
