/*
 * Runs the screen where a five-digit registration code is typed on an on-screen keypad or filled
 * in from a code delivered over EventBus. The AuthState field records which layout is current.
 * Each show method, the timeout runnable and the phase-two error branches set that state and then
 * reshape the same views under a delayed transition. One Handler carries the shared timeout, the
 * staggered autofill setters and the delayed error resets, and these are removed before navigating
 * away or on destroy. Server replies and sync results arrive as main-thread events that change the
 * state or start the warning, outro or number-entry activities; manual entry starts phase two
 * through RegistrationManager.
 */
package com.veldetia.smpl.registration;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.support.ErrorCodeChecker;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.ScreenSizeUtil;
import com.veldetia.smpl.support.StringCycler;
import com.veldetia.smpl.support.StringFormatter;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity where the registration code is entered manually or filled in automatically,
 * and that starts the registration phase 2 process.
 *
 * @see RegistrationManager
 */
public class InputCodeActivity extends AppCompatActivity {

    /**
     * Screen states. The watcher on the last digit starts the waiting view only from CODE_EDIT or
     * AUTHENTICATION_ERROR_TIMEOUT, so text set in any other state does not start it.
     */
    enum AuthState {
        CODE_EDIT,
        WAITING_AUTHENTICATION,
        AUTHENTICATION_SUCCESS,
        AUTHENTICATION_ERROR,
        AUTHENTICATION_ERROR_TEMPORARY,
        AUTHENTICATION_ERROR_TIMEOUT,
        AUTHENTICATION_ERROR_CODE_INVALID,
        AUTHENTICATION_ERROR_CODE_EXPIRED
    }

    //VIEWS
    RelativeLayout outerLayout;

    TextView titleView;
    TextSwitcher messageSwitcher;

    /**
     * The five code fields, filled left to right. The autofill loop and the keypad listener both
     * size their work by digits.length, and getEnteredCode joins the fields in index order.
     */
    EditText[] digits;
    TextView errorView;

    Button auxButton;

    KeypadView keypad;
    ProgressBar spinner;

    // CONTROL DATA
    private long timeoutMs;

    private StringCycler waitingMessage;
    private StringCycler timeoutMessage;

    /**
     * Index of the field that receives the next keypad digit. Between key presses it stays in
     * 0..4. Inside onKey it briefly reaches 5 or -1 before being reset to 0.
     */
    int focusIndex;

    /**
     * Created in onCreate, so its callbacks run on the main thread. It holds the timeout, the
     * autofill setters and the three-second error resets, and onDestroy removes all of them at
     * once.
     */
    private Handler handler;
    /**
     * Built once by the first scheduleTimeout call and then reused. Because the instance stays the
     * same, removeCallbacks in cancelTimeout can find and drop the pending post.
     */
    private Runnable timeoutRunnable;
    private Runnable pendingRunnable;
    /**
     * The autofill setters currently posted, or null when none are pending. It is kept so
     * clearDigits and the navigation paths can remove setters that have not run yet.
     */
    private Runnable[] digitTasks;
    /**
     * Set after OutroActivity is started, so a repeated SYNC_SUCCESS does not start it a second
     * time.
     */
    private boolean finished;
    /**
     * Null until showCodeEntry runs at the end of onCreate. Callbacks read it to decide whether
     * their result still applies.
     */
    AuthState state;

    /**
     * These hold color resource ids, not colors. tintDigit and tintDigits resolve them through
     * getResources() on every call.
     */
    private int activeColorRes;
    private int inactiveColorRes;
    private int errorColorRes;

    /**
     * The watchers added here read errorView, auxButton, keypad and spinner only when they fire.
     * Those views are looked up further down, and all of them must exist before showCodeEntry runs
     * at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_input_code);

        // Created before anything can post to it, including scheduleTimeout inside showCodeEntry.
        handler = new Handler();
        // The value is read as an integer resource through ConfigReader, cast to int and then
        // widened into the long field.
        timeoutMs = (int) ConfigReader.getInstance(this).getValue(
                R.integer.timeout_registration_ms, ConfigReader.ResourceType.integer
        );
        // Must run before showCodeEntry, which displays waitingMessage.
        prepareWaitingMessage();
        timeoutMessage =
                StringFormatter.format(this, R.string.text_registration_number_msg_timeout);

        outerLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_input_code_outer
        );

        Toolbar toolbar = (Toolbar) findViewById(
                R.id.toolbar_activity_registration_input_code_toolbar
        );
        // On small screens the toolbar is set to GONE, so it takes up no layout space.
        if (ScreenSizeUtil.isSmallScreen(this)) {
            toolbar.setVisibility(View.GONE);
        }

        titleView = (TextView) findViewById(
                R.id.text_view_activity_registration_input_code_title
        );
        messageSwitcher = (TextSwitcher) findViewById(
                R.id.text_switcher_activity_registration_input_code_msg
        );
        // delay the incoming text animation
        Animation anim = messageSwitcher.getInAnimation();
        // A switcher declared without an in-animation returns null here. In that case no start
        // offset is applied.
        if (anim != null) {
            anim.setStartOffset(
                    getResources().getInteger(R.integer.anim_rotating_strings_ms)
            );
        }
        // A TextSwitcher needs this factory before any setText call. The template is inflated with
        // attachToRoot false so that the switcher adds each view itself.
        messageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return LayoutInflater
                        .from(messageSwitcher.getContext())
                        .inflate(
                                R.layout.registration_number_msg_template,
                                messageSwitcher,
                                false
                        );
            }
        });

        focusIndex = 0;
        // The field count is fixed at five. An autofill code must have at least this many
        // characters.
        digits = new EditText[5];
        digits[0] = (EditText) findViewById(
                R.id.edit_text_activity_registration_input_code_digit_0);
        digits[1] = (EditText) findViewById(
                R.id.edit_text_activity_registration_input_code_digit_1);
        digits[2] = (EditText) findViewById(
                R.id.edit_text_activity_registration_input_code_digit_2);
        digits[3] = (EditText) findViewById(
                R.id.edit_text_activity_registration_input_code_digit_3);
        digits[4] = (EditText) findViewById(
                R.id.edit_text_activity_registration_input_code_digit_4);
        // Input should come only from the KeypadView. Touching a field hides the soft keyboard and
        // the touch is consumed.
        bindKeyboardDismiss(digits);
        // The first text placed in field 0 cancels the pending timeout. This covers both the first
        // keypad press and the first autofill setter, which is posted at 0 ms.
        digits[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    cancelTimeout();
                }
            }
        });
        // Filling the last field is the trigger that switches the screen to the waiting view. This
        // happens for both manual and automatic entry.
        digits[digits.length - 1].addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In the waiting or error states this returns at once. Text written or cleared
                // there, for example by clearDigits, does not start a second authentication.
                if (!AuthState.CODE_EDIT.equals(state)) {
                    if (!AuthState.AUTHENTICATION_ERROR_TIMEOUT.equals(state)) {
                        return;
                    }
                }
                if (s.length() > 0) {
                    // Joins all five fields. If they are all empty, nothing is started.
                    final String finalCode = getEnteredCode();
                    if (finalCode.isEmpty()) {
                        return;
                    }

                    // The state is set before the transition starts, so onTransitionEnd can still
                    // see WAITING_AUTHENTICATION when the animation finishes.
                    state = AuthState.WAITING_AUTHENTICATION;
                    scheduleTimeout();

                    android.support.transition.AutoTransition transition = new android.support.transition.AutoTransition();
                    transition.addListener(
                            new Transition.TransitionListener() {
                                @Override
                                public void onTransitionStart(Transition transition) {
                                }

                                @Override
                                public void onTransitionEnd(Transition transition) {
                                    // The spinner is shown only if no reply or timeout has changed
                                    // the state while the transition ran. Otherwise it would
                                    // appear on top of the newer layout.
                                    if (AuthState.WAITING_AUTHENTICATION.equals(state)) {
                                        spinner.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onTransitionCancel(Transition transition) {
                                }

                                @Override
                                public void onTransitionPause(Transition transition) {
                                }

                                @Override
                                public void onTransitionResume(Transition transition) {
                                }
                            }
                    );
                    // Every visibility and text change made after this call in the same frame is
                    // animated together by this transition.
                    TransitionManager.beginDelayedTransition(outerLayout, transition);

                    titleView.setText(R.string.registration_input_code_title_auth);
                    messageSwitcher.setVisibility(View.GONE);
                    tintDigits(false);
                    updateFocus(false);
                    errorView.setVisibility(View.GONE);
                    auxButton.setVisibility(View.GONE);
                    // Detaching the listener means keypad presses during authentication are
                    // ignored.
                    setKeypadEnabled(false);
                    keypad.setVisibility(View.GONE);

                    // Each scheduleTimeout call removes the post made before it and posts again.
                    // Only one timeout stays pending, and it counts from this call.
                    scheduleTimeout();
                }
            }
        });

        activeColorRes = R.color.primary;
        inactiveColorRes = R.color.config_text_bg_window;
        errorColorRes = R.color.error_text;

        errorView = (TextView) findViewById(
                R.id.text_view_activity_registration_input_code_error
        );
        auxButton = (Button) findViewById(
                R.id.button_activity_registration_input_code_auxiliary
        );
        // Cancels the timeout and the autofill setters so neither fires after leaving.
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing InputNumberActivity in the task and
        // closes the activities above it.
        auxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimeout();
                cancelDigitTasks();

                startActivity(
                        new Intent(InputCodeActivity.this, InputNumberActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                );
            }
        });

        keypad = (KeypadView) findViewById(
                R.id.keypad_view_activity_registration_input_code_keypad
        );
        // The first enable creates the cached keypad listener. Later calls, such as the one in
        // showCodeEntry, reuse it.
        setKeypadEnabled(true);

        spinner = (ProgressBar) findViewById(
                R.id.progress_bar_activity_registration_input_code_spinner
        );
        // SRC_IN paints the indeterminate drawable in the accent color and keeps its shape.
        spinner.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN
        );

        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when this activity is not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        EventBus.getDefault().post(new RegistrationFunnel.FunnelEvent(RegistrationFunnel
                .FunnelEvent.ScreenType.SMS_CODE_SCREEN));

        // Sets state to CODE_EDIT, starts the timeout and enables the keypad.
        showCodeEntry();
        finished = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The waiting text depends on the SMS permission, which may have changed while the
        // activity was stopped. It is rebuilt, and shown again where code entry shows it.
        prepareWaitingMessage();
        if (AuthState.CODE_EDIT.equals(state)) {
            showMessage(waitingMessage);
        }
    }

    @Override
    protected void onDestroy() {
        // The timeout, the delayed error resets and the autofill setters are removed before the
        // runnables are dropped, so no callback can run against a destroyed activity.
        cancelTimeout();
        // Also removes the untracked three-second runnables posted by the invalid and expired
        // branches. Those would otherwise run against the destroyed views.
        handler.removeCallbacksAndMessages(null);
        // A later scheduleTimeout builds a fresh runnable because this one is null.
        timeoutRunnable = null;
        pendingRunnable = null;
        finished = false;

        // Unregistering stops the bus from delivering events to the destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }


    /**
     * Interrupts the registration flow before navigating back.
     */
    @Override
    public void onBackPressed() {
        // The registration flow is interrupted before the default back navigation runs.
        RegistrationManager.getInstance(this).interrupt();
        super.onBackPressed();
    }

    /**
     * When a received code is at least as long as the number of digit fields,
     * it's used for autofill.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InteractionModels.LabelPair event) {
        // A key equal to what is already entered is ignored. For key "48213" on empty fields, five
        // setters are posted at 0, 100, 200, 300 and 400 ms, and the last one fills field 4, which
        // triggers the waiting view. A key "4821" is too short and is ignored. For "4821377" only
        // the first five characters are used.
        String currentCode = getEnteredCode();
        if (!event.key.equals(currentCode)) {
            if (!event.key.isEmpty() && (event.key.length() >= digits.length)) {
                // Cancels setters from an earlier autofill first, so two codes cannot interleave
                // in the fields.
                clearDigits();

                digitTasks = new Runnable[digits.length];
                for (int i = 0; i < digits.length; i++) {
                    digitTasks[i] = new DigitSetter(i, event.key.charAt(i));
                }
                for (int i = 0; i < digits.length; i++) {
                    // Setter i runs at i * 100 ms, which fills the fields one after another.
                    handler.postDelayed(digitTasks[i], i * 100);
                }

                EventBus.getDefault().post(new RegistrationFunnel.FunnelEvent(RegistrationFunnel
                        .FunnelEvent.ScreenType.SMS_CODE_FILLED_AUTOMATIC));
            }
        }
    }

    /**
     * Response to the registration phase 2 server request
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegPhaseTwoResponseMsg(InteractionModels.ModeSelector event) {
        // Only DOUBLE replies are handled here. Every other mode falls to the empty default.
        switch (event.mode) {
            case InteractionModels.ModeSelector.SelectorMode.DOUBLE:
                // lastPacketType is compared with resource entry names, meaning the name of the
                // string resource rather than its text.
                String packetType = PacketManager.getInstance(this).lastPacketType;
                if (packetType.equals(
                        getResources().getResourceEntryName(R.string.err_invalid_reg_key)
                )) {
                    // Invalid code: the error text and red digits are shown and the keypad is
                    // visible but disabled. After three seconds the fields are cleared and code
                    // entry restarts, which also restarts the timeout.
                    state = AuthState.AUTHENTICATION_ERROR_CODE_INVALID;

                    TransitionManager.beginDelayedTransition(outerLayout);

                    cancelTimeout();
                    titleView.setText(R.string.registration_input_code_title);
                    messageSwitcher.setVisibility(View.GONE);
                    tintDigits(true);
                    errorView.setVisibility(View.VISIBLE);
                    auxButton.setVisibility(View.GONE);
                    setKeypadEnabled(false);
                    keypad.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    clearDigits();
                                    showCodeEntry();
                                }
                            },
                            3000
                    );
                } else if (packetType.equals(
                        getResources().getResourceEntryName(R.string.err_reg_key_expired)
                )) {
                    // Expired code: the same error layout is shown, then after three seconds the
                    // screen returns to number entry, cancelling the timeout and the setters
                    // first.
                    state = AuthState.AUTHENTICATION_ERROR_CODE_EXPIRED;

                    TransitionManager.beginDelayedTransition(outerLayout);

                    cancelTimeout();
                    titleView.setText(R.string.registration_input_code_title);
                    messageSwitcher.setVisibility(View.GONE);
                    tintDigits(true);
                    // The expired case sets its own error text; the invalid-code case shows the
                    // layout's.
                    errorView.setText(getString(R.string.err_reg_key_expired));
                    errorView.setVisibility(View.VISIBLE);
                    auxButton.setVisibility(View.GONE);
                    setKeypadEnabled(false);
                    keypad.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    cancelTimeout();
                                    cancelDigitTasks();

                                    startActivity(
                                            new Intent(InputCodeActivity.this, InputNumberActivity.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    );
                                }
                            },
                            3000
                    );
                } else if (ErrorCodeChecker.isKnownError(this, packetType)) {
                    // A known error code leads to a warning activity. Returning here has the same
                    // effect as break.
                    showAuthFailure(packetType);
                    return;
                } else {
                    // Any other packet type gets the temporary error layout, where only the
                    // auxiliary button leads on.
                    showTemporaryError();
                }
                break;

            default:
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActionEvent event) {
        final String packetType;
        // The event type is cast to ActionType so the switch can use the enum constants.
        switch ((ActionEvent.ActionType) event.type) {
            case REGISTRATION_FLOW_COMPLETED:
            case REGISTRATION_FLOW_INTERRUPTED:
                finish();
                break;

            case FULL_SYNC_FAILED:
            case SYNC_FAILED:
                // This uses the same rule as the phase-two reply: a known error code opens a
                // warning screen, and anything else shows the temporary error.
                packetType = PacketManager.getInstance(this).lastPacketType;
                if (ErrorCodeChecker.isKnownError(this, packetType)) {
                    showAuthFailure(packetType);
                    return;
                }
                showTemporaryError();
                break;

            case REG_KEY_STORED:
                // Once the key is stored and the account reports itself registered, the timeout is
                // restarted to wait for the sync.
                if (AccountManager.getInstance(this).isRegistered()) {
                    scheduleTimeout();
                }
                break;

            case SYNC_SUCCESS:
                // Stops a repeated SYNC_SUCCESS from starting OutroActivity again. onDestroy
                // resets the flag.
                if (!finished) {
                    state = AuthState.AUTHENTICATION_SUCCESS;
                    cancelTimeout();
                    cancelDigitTasks();

                    startActivity(new Intent(this, OutroActivity.class));
                    finished = true;
                }
                break;


            default:
        }
    }

    /**
     * Uses the manual-entry text when RECEIVE_SMS is not granted, and the automatic text
     * otherwise. The phone number comes from the extra set by the number screen; getStringExtra
     * yields null if that extra is absent.
     */
    private void prepareWaitingMessage() {
        waitingMessage = StringFormatter.format(this,
                (!PermissionManager.Permission.RECEIVE_SMS.isGranted(this)) ?
                        R.string.text_registration_number_msg_waiting_manual
                        :
                        R.string.text_registration_number_msg_waiting
                ,getIntent() != null ?
                        getIntent().getStringExtra("com.veldetia.smpl.registration.InputNumberActivity.EXTRA_MSG_NUMBER") : ""
        );
    }

    /**
     * Disabling detaches the listener entirely. Enabling attaches the single cached listener,
     * which is created on first use, so repeated enables share the same instance.
     */
    private void setKeypadEnabled(boolean enabled) {
        keypad.setOnKeypadListener(
                !enabled ? null
                        :
                        (
                                keypadListener != null ? keypadListener
                                        :
                                        (
                                                keypadListener = new KeypadView.OnKeypadListener() {

                                                    @Override
                                                    public void onKey(int keyCode) {
                                                        // Keys 0 to 9 are digits and 101 is backspace. Any
                                                        // other code is ignored.
                                                        if (keyCode >= 0 && keyCode <= 9) {

                                                            // Numeric key
                                                            String key = Integer.toString(keyCode);
                                                            // The digit is written at focusIndex and the index
                                                            // then advances. For example, with focusIndex 4,
                                                            // pressing 7 fills field 4, which starts the waiting
                                                            // view. The index becomes 5, so field 4 loses focus,
                                                            // the index resets to 0, and phase two starts with
                                                            // the five-digit code.
                                                            digits[focusIndex].setText(key);
                                                            tintDigit(digits[focusIndex], false);
                                                            focusIndex++;
                                                            if (focusIndex >= 0 &&
                                                                    focusIndex < digits.length) {

                                                                digits[focusIndex].requestFocus();
                                                                tintDigit(digits[focusIndex], true);

                                                            } else if (focusIndex >= digits.length) {

                                                                digits[focusIndex - 1].clearFocus();
                                                                tintDigit(
                                                                        digits[focusIndex - 1],
                                                                        false
                                                                );
                                                                focusIndex = 0;

                                                                EventBus.getDefault().post(new RegistrationFunnel.FunnelEvent(
                                                                        RegistrationFunnel.FunnelEvent.ScreenType.SMS_CODE_FILLED_MANUAL));

                                                                RegistrationManager
                                                                        .getInstance(InputCodeActivity.this)
                                                                        .startPhaseTwo(
                                                                                getEnteredCode()
                                                                        );
                                                            }

                                                        } else if (101 == keyCode) {

                                                            // Backspace key
                                                            tintDigit(digits[focusIndex], false);
                                                            // Backspace untints the current field, steps back
                                                            // one field, clears it and focuses it. For example,
                                                            // with focusIndex 2, field 1 is emptied and focused.
                                                            // At index 0 the index would become -1, so it is
                                                            // reset to 0 and field 0 is highlighted again
                                                            // without being cleared.
                                                            focusIndex--;
                                                            if (focusIndex >= 0 && focusIndex < digits.length) {
                                                                digits[focusIndex].getText().clear();
                                                                digits[focusIndex].requestFocus();
                                                                tintDigit(digits[focusIndex], true);

                                                            } else if (focusIndex < 0) {
                                                                focusIndex = 0;
                                                                tintDigit(digits[focusIndex], true);
                                                            }
                                                        }


                                                    }
                                                }
                                        )
                        )
        );
    }

    private KeypadView.OnKeypadListener keypadListener;

    /**
     * Returning true consumes the touch, so the fields skip their default touch handling.
     */
    private void bindKeyboardDismiss(EditText[] fields) {
        final View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NavigationHelper.hideKeyboard(InputCodeActivity.this);

                return true;
            }
        };

        for (int i = 0; i < fields.length; i++) {
            fields[i].setOnTouchListener(hideKeyboardListener);
        }
    }

    /**
     * Resets the layout to plain code entry with the waiting message. It does not clear the
     * digits; the invalid-code path calls clearDigits before calling this.
     */
    final void showCodeEntry() {
        state = AuthState.CODE_EDIT;

        TransitionManager.beginDelayedTransition(outerLayout);

        scheduleTimeout();
        showMessage(waitingMessage);
        titleView.setText(R.string.registration_input_code_title);
        messageSwitcher.setVisibility(View.VISIBLE);
        tintDigits(false);
        updateFocus(true);
        errorView.setVisibility(View.GONE);
        auxButton.setVisibility(View.GONE);
        setKeypadEnabled(true);
        keypad.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);

        EventBus.getDefault().post(new RegistrationFunnel.FunnelEvent(RegistrationFunnel
                .FunnelEvent.ScreenType.SMS_CODE_SCREEN));
    }

    /**
     * Shows the text of the last server packet in the message area. The keypad stays visible but
     * detached, so the auxiliary button is the only way forward.
     */
    private void showTemporaryError() {
        state = AuthState.AUTHENTICATION_ERROR_TEMPORARY;

        TransitionManager.beginDelayedTransition(outerLayout);

        cancelTimeout();
        titleView.setText(R.string.registration_input_code_title);
        String sErrorMessage = PacketManager.getInstance(this).lastPackageName;
        messageSwitcher.setText(sErrorMessage);
        messageSwitcher.setVisibility(View.VISIBLE);
        tintDigits(false);
        updateFocus(true);
        errorView.setVisibility(View.GONE);
        auxButton.setVisibility(View.VISIBLE);
        setKeypadEnabled(false);
        keypad.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Only the first string of the cycler is shown.
     */
    private void showMessage(StringCycler message) {
        messageSwitcher.setText(message.first());
    }

    /**
     * Leaves the layout unchanged and opens a warning screen: the old-client warning for that one
     * code, or otherwise the ineligible warning with the code and the server message as extras.
     */
    private void showAuthFailure(String packetType) {
        state = AuthState.AUTHENTICATION_ERROR;

        cancelTimeout();
        cancelDigitTasks();

        if (packetType.equals(getResources().getResourceEntryName(R.string.err_old_client))) {
            startActivity(
                    new Intent(this, WarningOldClientActivity.class)
            );
        } else {
            String sErrorMessage = PacketManager.getInstance(this).lastPackageName;
            startActivity(
                    new Intent(this, WarningIneligibleActivity.class)
                            .putExtra(
                                    "com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_CODE", packetType
                            )
                            .putExtra(
                                    "com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG", sErrorMessage
                            )
            );
        }
    }

    /**
     * Concatenates the field texts in order. For example, fields "4", "8", "", "", "" give "48".
     */
    final String getEnteredCode() {
        String code = "";
        for (int i = 0; i < digits.length; i++) {
            code += digits[i].getText().toString();
        }
        return code;
    }

    /**
     * Pending setters are cancelled first, so a late setter cannot refill a field that was just
     * cleared.
     */
    final void clearDigits() {
        cancelDigitTasks();
        for (int i = 0; i < digits.length; i++) {
            digits[i].getText().clear();
            digits[i].clearFocus();
        }
    }

    /**
     * Colors every field either red or inactive. The active color is applied only per field,
     * through tintDigit.
     */
    final void tintDigits(boolean asError) {
        int colorRes = asError ? errorColorRes : inactiveColorRes;
        for (int i = 0; i < digits.length; i++) {
            Drawable source = digits[i].getBackground();
            // SRC_ATOP recolors only the opaque pixels of the background, so the underline keeps
            // its shape.
            source.setColorFilter(
                    getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP
            );
        }
    }

    final void tintDigit(EditText digit, boolean asActive) {
        int colorRes = asActive ? activeColorRes : inactiveColorRes;
        Drawable source = digit.getBackground();
        source.setColorFilter(
                getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP
        );
    }

    /**
     * With true, the field at focusIndex gets focus and the active tint, but only if it is empty.
     * With false, every field loses focus.
     */
    final void updateFocus(boolean setActive) {
        if (setActive) {
            if (focusIndex >= 0 && focusIndex < digits.length) {
                EditText digit = digits[focusIndex];
                if (digit.length() == 0) {
                    digit.requestFocus();
                    tintDigit(digit, true);
                }
            }
        } else {
            for (int i = 0; i < digits.length; i++) {
                digits[i].clearFocus();
            }
        }
    }

    /**
     * Removes each posted setter that has not run yet, then drops the array so the next autofill
     * starts fresh.
     */
    final void cancelDigitTasks() {
        if (digitTasks != null) {
            for (int i = 0; i < digitTasks.length; i++) {
                handler.removeCallbacks(digitTasks[i]);
            }
            digitTasks = null;
        }
    }

    /**
     * The timeout layout clears the digits, re-enables the keypad and shows the auxiliary button.
     * Because the state becomes AUTHENTICATION_ERROR_TIMEOUT, a new full entry starts the waiting
     * view again.
     */
    final void scheduleTimeout() {
        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    state = AuthState.AUTHENTICATION_ERROR_TIMEOUT;

                    TransitionManager.beginDelayedTransition(outerLayout);

                    showMessage(timeoutMessage);
                    titleView.setText(R.string.registration_input_code_title);
                    messageSwitcher.setVisibility(View.VISIBLE);
                    clearDigits();
                    tintDigits(false);
                    updateFocus(true);
                    errorView.setVisibility(View.GONE);
                    auxButton.setVisibility(View.VISIBLE);
                    setKeypadEnabled(true);
                    keypad.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);

                    EventBus.getDefault().post(new RegistrationFunnel.FunnelEvent(RegistrationFunnel
                            .FunnelEvent.ScreenType.SMS_TIMEOUT));
                }
            };
        } else {
            cancelTimeout();
        }

        // Fires timeoutMs after the latest call, since any earlier post was removed above.
        handler.postDelayed(timeoutRunnable, timeoutMs);
    }

    /**
     * Removes the pending timeout post if there is one. The null check covers calls made before
     * onCreate has created the handler.
     */
    final void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Writes one autofill character into one field. Setting field 0 cancels the timeout, and
     * setting field 4 starts the waiting view through the text watchers.
     */
    private final class DigitSetter implements Runnable {

        private final int digitIndex;
        private final char digitChar;

        public DigitSetter(int digitIndex, char digitChar) {
            this.digitIndex = digitIndex;
            this.digitChar = digitChar;
        }

        @Override
        public void run() {
            digits[digitIndex].setText("" + digitChar);
        }
    }

}
