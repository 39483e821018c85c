/*
 * Drives the phone-number step of registration. The user types the number on a custom keypad; the
 * number is checked and normalized, then sent as the first registration phase through a queued
 * network job. A shared InputState field and a timeout posted on a Handler track whether the
 * screen is editing, waiting or showing an error. Touch, text-change and keypad callbacks move
 * between those states through enterNumberEdit or direct view updates, each animated on the outer
 * layout. The server's answer arrives on the EventBus as a CountedLabel and either opens the code
 * input, opens a warning screen or returns to editing with a message; bus registration and the
 * pending timeout both end in onDestroy.
 */
package com.veldetia.smpl.registration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetia.smpl.MainApplication;
import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.keyboard.KeypadView;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.support.DeviceInfoProvider;
import com.veldetia.smpl.support.ErrorCodeChecker;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.PhoneNumberHelper;
import com.veldetia.smpl.support.ScreenSizeUtil;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays a screen to enable the user to input his/her phone number and initiate the sending of the registration
 * request to the server.
 */
public class InputNumberActivity extends AppCompatActivity {

    /**
     * Main-thread handler that runs the registration timeout; it is only created in onCreate,
     * which is why cancelTimeout checks it for null.
     */
    private Handler handler;
    /**
     * Wait limit in milliseconds, read from configuration once and passed to postDelayed on every
     * valid Continue.
     */
    private long timeoutMs;
    /**
     * Created lazily by showWarnings and reused on later resumes of the same activity.
     */
    private RegistrationWarningsSheet warningsSheet;
    /**
     * Built on the first valid Continue and reposted on later ones; cancelTimeout removes it from
     * the handler.
     */
    private Runnable timeoutRunnable;

    RelativeLayout outerLayout;
    TextView titleView;
    TextInputLayout editFrame;
    private EditText numberField;
    KeypadView keypad;
    ProgressBar spinner;

    /**
     * Screen state shared by every callback and by the timeout; the touch listener and the
     * transition listener read it to decide what to show, and it stays null until enterNumberEdit
     * runs at the end of onCreate.
     */
    InputState state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_input_number);

        handler = new Handler();
        // The configured value is narrowed to int before it is stored in the long field.
        timeoutMs = (int) ConfigReader.getInstance(InputNumberActivity.this)
                .getValue(R.integer.timeout_registration_ms, ConfigReader.ResourceType.integer);

        outerLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_registration_input_number_outer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_registration_input_number_toolbar);
        // Small screens show no toolbar at all.
        if (ScreenSizeUtil.isSmallScreen(this)) {
            toolbar.setVisibility(View.GONE);
        }

        titleView = (TextView) findViewById(R.id.text_view_activity_registration_input_number_title);
        editFrame = (TextInputLayout) findViewById(
                R.id.text_input_layout_activity_registration_input_number_edit_frame);
        numberField = (EditText) findViewById(R.id.text_input_layout_activity_registration_input_number_edit);

        numberField.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Passes the touch on to the view, hides the virtual keyboard and enables number editing if the number is
             * empty or an authentication error is shown. Returns true to "consume" the touch event.
             *
             * @param v     Requesting view that received this touch event.
             * @param event The touch event which is being dispatched.
             * @return True if the listener has consumed the event, false otherwise.
             */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Because this listener returns true, the field would get no normal touch handling
                // (cursor placement, focus) without this explicit call.
                v.onTouchEvent(event);

                NavigationHelper.hideKeyboard(InputNumberActivity.this);

                // Editing is activated by a touch only when the field is empty in edit mode or one
                // of the four error states is showing; while waiting for the server or after
                // success a touch changes nothing here.
                boolean isNumberEmpty = InputState.NUMBER_EDIT.equals(state) && numberField.length() == 0;
                boolean isAuthError = InputState.AUTHENTICATION_ERROR.equals(state);
                boolean isAuthNumberInvalid = InputState.AUTHENTICATION_ERROR_NUMBER_INVALID.equals(state);
                boolean isAuthErrorTemp = InputState.AUTHENTICATION_ERROR_TEMPORARY.equals(state);
                boolean isAuthErrorTimeout = InputState.AUTHENTICATION_ERROR_TIMEOUT.equals(state);

                if (isNumberEmpty || isAuthError || isAuthNumberInvalid || isAuthErrorTemp || isAuthErrorTimeout) {
                    enterNumberEdit(true);
                }

                return true;
            }
        });
        numberField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Every text change returns to edit state; emptying the field takes the inactive
                // path, so deleting the last digit calls enterNumberEdit(false) and disables
                // Continue.
                enterNumberEdit(s.length() > 0);
            }
        });

        keypad = (KeypadView) findViewById(R.id.keypad_view_activity_registration_input_number_keypad);
        keypad.setOnKeypadListener(new KeypadView.OnKeypadListener() {
            @Override
            public void onKey(int key) {
                // Keys 0 to 9 insert that digit at the selection end; the insertion fires the
                // TextWatcher, which activates editing and enables Continue.
                if (key >= 0 && key <= 9) {
                    int pos = numberField.getSelectionEnd();
                    numberField.getEditableText().insert(pos, Integer.toString(key));
                } else if (101 == key) {
                    // Backspace
                    int pos = numberField.getSelectionEnd();
                    // Deletes the one character before the cursor and does nothing at position 0;
                    // e.g. text 0771 with the cursor at 4 deletes range 3 to 4 and leaves 077.
                    if (pos > 0 && numberField.getText().length() > 0) {
                        numberField.getEditableText().delete(pos - 1, pos);
                    }
                } else if (102 == key) {
                    // Continue
                    String number = numberField.getText().toString();

                    // The normalizer reports a rejected number by returning the marker string
                    // compared on the next line.
                    String normalized = PhoneNumberHelper.normalizeNumber(InputNumberActivity.this, number);
                    boolean isInvalid = "com.veldetia.smpl.util.PhoneNumberHelper.INVALID".equals(normalized);
                    // An invalid number keeps the user on this screen with an error on the field
                    // and Continue disabled; the next edit clears the error through the
                    // TextWatcher.
                    if (isInvalid) {
                        state = InputState.AUTHENTICATION_ERROR_NUMBER_INVALID;

                        // Back to default (known) state on this screen.
                        TransitionManager.beginDelayedTransition(outerLayout);
                        // Removes a timeout pending from an earlier Continue so it cannot replace
                        // this error with the timeout message.
                        cancelTimeout();

                        titleView.setText(R.string.registration_input_number_title);
                        editFrame.setError(getString(R.string.text_registration_number_msg_error));
                        setContinueEnabled(false);
                        keypad.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.GONE);
                    } else {
                        state = InputState.WAITING_AUTHENTICATION;

                        // The runnable is created once and reused; on later presses the earlier
                        // posting is removed first, so one timeout at most is pending.
                        if (timeoutRunnable == null) {
                            timeoutRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Without a response in time the keypad returns with a timeout
                                    // message; Continue stays disabled from the press, and since
                                    // this state is accepted by the touch listener, touching the
                                    // field re-enables editing.
                                    state = InputState.AUTHENTICATION_ERROR_TIMEOUT;

                                    // Back to the number input, showing the timeout message.
                                    TransitionManager.beginDelayedTransition(outerLayout);
                                    titleView.setText(R.string.registration_input_number_title);
                                    editFrame.setError(getString(R.string.text_registration_number_msg_timeout));
                                    keypad.setVisibility(View.VISIBLE);
                                    spinner.setVisibility(View.GONE);
                                }
                            };
                        } else {
                            cancelTimeout();
                        }

                        // Starts the wait; it is removed by a handled response, by an invalid
                        // number on a later press, or in onDestroy.
                        handler.postDelayed(timeoutRunnable, timeoutMs);

                        // The spinner appears only once the layout animation ends, and only if
                        // onTransitionEnd still finds the waiting state.
                        TransitionManager.beginDelayedTransition(outerLayout, new android.support.transition.AutoTransition().addListener(
                                new Transition.TransitionListener() {
                                    @Override
                                    public void onTransitionStart(Transition transition) {
                                    }

                                    /**
                                     * The state may have changed before the transition ends; the spinner is only
                                     * shown while still waiting for authentication.
                                     *
                                     * @param transition The event source.
                                     */
                                    @Override
                                    public void onTransitionEnd(Transition transition) {
                                        if (InputState.WAITING_AUTHENTICATION.equals(state)) {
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
                                }));

                        titleView.setText(R.string.registration_input_number_title_auth);
                        editFrame.setError(null);
                        requestNumberFocus(false);
                        setContinueEnabled(false);
                        keypad.setVisibility(View.GONE); // Hidden while waiting for the server's response.

                        // Start a fresh registration for the entered number.
                        RegistrationManager registrationManager = RegistrationManager.getInstance(
                                InputNumberActivity.this);
                        // The current account is logged out and then fetched again; the normalized
                        // number is stored on it only when non-empty.
                        AccountManager.getInstance(registrationManager.appContext).logout();
                        AccountManager accountManager = AccountManager.getInstance(registrationManager.appContext);
                        if (normalized != null && !normalized.isEmpty()) {
                            accountManager.phoneNumber = normalized;
                            accountManager.saveValue("com.veldetia.smpl.interaction.Account.PHONE_NUMBER_KEY",
                                    normalized);
                        }
                        // Marks registration as running on the shared manager; onBackPressed calls
                        // interrupt on the same instance.
                        registrationManager.registrationActive = true;

                        // Device details and the normalized number form the record for the first
                        // registration phase, which is handed to ClientNetworkJob; the answer is
                        // handled in onRegPhaseOneResponseMsg.
                        DeviceInfo deviceInfo = DeviceInfoProvider.collectDeviceInfo(registrationManager.appContext);

                        InteractionModels.DeviceRecord deviceRecord = new InteractionModels.DeviceRecord(
                                deviceInfo, normalized);
                        ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE",
                                deviceRecord);

                        EventBus.getDefault().post(new Analytics.AnalyticsEvent(
                                Analytics.AnalyticsEvent.ScreenEventType.PHONE_NUMBER_CHECK));
                    }
                }
            }
        });

        // Looked up after the keypad listener is installed; the listener only reads spinner when a
        // key is pressed, by which time this assignment has run.
        spinner = (ProgressBar) findViewById(R.id.progress_bar_activity_registration_input_number_spinner);
        spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode
                .SRC_IN);

        // Guarded so the activity is never registered twice; the matching unregister is in
        // onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        EventBus.getDefault().post(new Analytics.AnalyticsEvent(
                Analytics.AnalyticsEvent.ScreenEventType.PHONE_NUMBER_SCREEN));

        // Starts in the inactive edit state: error cleared, Continue disabled, keypad visible,
        // spinner hidden.
        enterNumberEdit(false);

        Context context = this.getApplicationContext();
        // The device's own number is read only when phone-state or SMS read permission is granted.
        boolean readGranted = PermissionManager.Permission.READ_PHONE_STATE.isGranted(context)
                || PermissionManager.isPermissionGranted(context, Manifest.permission.READ_SMS);

        // Sentinel that remains when permission is missing or no TelephonyManager is returned; a
        // null or empty getLine1Number result is rejected by the same check below.
        String line = "com.veldetia.smpl.util.Telephony.UNAVAILABLE";
        if (readGranted) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null)
                line = telephonyManager.getLine1Number();
        }

        if (null != line && !line.isEmpty() && !"com.veldetia.smpl.util.Telephony.UNAVAILABLE".equals(line)) {
            // Prefills the field; the insert fires the TextWatcher, which activates editing and
            // enables Continue.
            numberField.getEditableText().clear();
            numberField.getEditableText().insert(0, line);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Warnings are checked on every resume, so changes made while the screen was hidden show
        // up when it returns.
        showWarnings();
    }

    @Override
    protected void onDestroy() {
        // A pending timeout would touch this screen after it is gone.
        cancelTimeout();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back interrupts the registration on the shared manager before the screen closes.
        RegistrationManager.getInstance(InputNumberActivity.this).interrupt();
        super.onBackPressed();
    }

    /**
     * Handles the response to the first registration phase: opens the code input on success, otherwise shows the
     * matching error screen or message.
     *
     * @param countedLabel The response message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegPhaseOneResponseMsg(InteractionModels.CountedLabel countedLabel) {
        // SINGLE is handled as success and DOUBLE as an error; any other kind is ignored and
        // leaves the timeout running.
        switch (countedLabel.count) {
            case InteractionModels.CountedLabel.CountedLabelKind.SINGLE:
                String number = countedLabel.label;

                // Cancelling the timeout here keeps it from reverting this screen after the code
                // input opens.
                state = InputState.AUTHENTICATION_SUCCESS;
                cancelTimeout();

                Intent intent = new Intent(this, InputCodeActivity.class)
                        .putExtra("com.veldetia.smpl.registration.InputNumberActivity.EXTRA_MSG_NUMBER", number);
                startActivity(intent);
                break;
            case InteractionModels.CountedLabel.CountedLabelKind.DOUBLE:
                // Back to default (known) state on this screen if the user stays (e.g. at errors with message).
                String errorCode = PacketManager.getInstance(this).lastPacketType;
                boolean isFamiliarError = ErrorCodeChecker.isKnownError(this, errorCode);
                // Known errors open a separate warning screen: the old-client code, matched by its
                // resource entry name, opens the old-client warning, and any other known code is
                // passed with its message to the ineligible warning.
                if (isFamiliarError) {
                    state = InputState.AUTHENTICATION_ERROR;

                    cancelTimeout();

                    String oldClientCode = getResources().getResourceEntryName(R.string.err_old_client);
                    if (errorCode.equals(oldClientCode)) {
                        startActivity(new Intent(this, WarningOldClientActivity.class));
                    } else {
                        String errorMsg = PacketManager.getInstance(this).lastPackageName;
                        Intent newIntent = new Intent(this, WarningIneligibleActivity.class)
                                .putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_CODE",
                                        errorCode)
                                .putExtra("com.veldetia.smpl.registration.WarningIneligibleActivity.EXTRA_ERROR_MSG",
                                        errorMsg);
                        startActivity(newIntent);
                    }
                } else {
                    // Unknown errors count as temporary: the server message is shown on the field
                    // and Continue stays enabled for an immediate retry.
                    state = InputState.AUTHENTICATION_ERROR_TEMPORARY;

                    TransitionManager.beginDelayedTransition(outerLayout);
                    cancelTimeout();
                    titleView.setText(R.string.registration_input_number_title);
                    editFrame.setError(PacketManager.getInstance(this).lastPackageName);
                    setContinueEnabled(true);
                    keypad.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Finishes this screen when the registration flow is interrupted or completed.
     *
     * @param event Message passed by the EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionEvent event) {
        // Other action types fall through the switch and leave the screen open.
        switch ((ActionEvent.ActionType) event.type) {
            case REGISTRATION_FLOW_COMPLETED:
            case REGISTRATION_FLOW_INTERRUPTED:
                finish();
                break;
        }
    }

    /**
     * Checks the warnings again when connectivity or the SIM changes while the app is in the foreground.
     *
     * @param event Message passed by the EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        switch ((DeviceEvent.DeviceEventType) event.type) {
            case SIM_CHANGED:
            case CONNECTIVITY_CHANGED:
                // Warnings are refreshed only while the app is in the foreground.
                if (MainApplication.ForegroundTracker.isAppForeground(this)) {
                    showWarnings();
                }
                break;
        }
    }

    /**
     * Returns the screen to number editing. activate is true once the user has input: it removes
     * the hint, shows the cursor, tints the field and enables Continue and focus. With false, only
     * the error is cleared and Continue is disabled.
     */
    private void enterNumberEdit(boolean activate) {
        state = InputState.NUMBER_EDIT;

        TransitionManager.beginDelayedTransition(outerLayout);

        titleView.setText(R.string.registration_input_number_title);
        editFrame.setError(null);

        // The hint is removed once; later calls find it empty and skip this block.
        if (activate && numberField.getHint().length() > 0) {
            numberField.setCursorVisible(true);
            numberField.setHint("");
        }

        if (activate) {
            // Tints the field background with the primary color; the inactive path leaves an
            // applied tint in place.
            numberField.getBackground().setColorFilter(getResources().getColor(R.color.primary),
                    PorterDuff.Mode.SRC_ATOP);
        }

        requestNumberFocus(activate);
        setContinueEnabled(activate);
        keypad.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Only moves focus to the field; false leaves focus as it is.
     */
    private void requestNumberFocus(boolean enable) {
        if (enable) {
            numberField.requestFocus();
        }
    }

    /**
     * Continue lives on the keypad, so enabling it goes through KeypadView.
     */
    private void setContinueEnabled(boolean enable) {
        keypad.setEnableContinue(enable);
    }

    /**
     * Shows the warnings bottom sheet when there are warnings, otherwise hands the sheet's tag to the sheet class.
     */
    private void showWarnings() {
        if (warningsSheet == null) {
            warningsSheet = new RegistrationWarningsSheet();
            warningsSheet.setCancelable(true);
        }
        if (RegistrationWarningsSheet.hasWarnings(this)) {
            warningsSheet.show(getSupportFragmentManager(), "com.veldetia.smpl.registration.WarningsBottomSheet.TAG");
        } else {
            RegistrationWarningsSheet.updateShownSheet(getSupportFragmentManager(),
                    "com.veldetia.smpl.registration.WarningsBottomSheet.TAG");
        }
    }

    /**
     * Removes only the timeout runnable; other messages on the handler stay queued.
     */
    private void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Screen states; the touch listener re-enables editing from NUMBER_EDIT with empty text and
     * from the four error states.
     */
    enum InputState {
        NUMBER_EDIT,
        WAITING_AUTHENTICATION,
        AUTHENTICATION_SUCCESS,
        AUTHENTICATION_ERROR,
        AUTHENTICATION_ERROR_TEMPORARY,
        AUTHENTICATION_ERROR_TIMEOUT,
        AUTHENTICATION_ERROR_NUMBER_INVALID
    }

}
