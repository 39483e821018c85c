package com.veldetia.smpl.registration;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.support.DeviceInfoProvider;
import com.veldetia.smpl.support.NavigationHelper;
import com.github.jorgecastilloprz.FABProgressCircle;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles the process of entering a referrer code to redeem. Consists of a multi-state screen
 * that switches between code editing, waiting and an error message depending on the validation.
 */
public class ShareRedeemActivity extends AppCompatActivity {

    /**
     * Available states of this activity's layout.
     */
    private enum RedeemState {
        /**
         * Initial state to accept the code input.
         */
        EDIT_CODE,
        /**
         * State after the client side validation rejected the code.
         */
        INVALID_CODE,
        /**
         * Waiting state for service interaction.
         */
        WAITING,
        /**
         * State marking the successful redeem operation.
         */
        REDEEM_SUCCESSFUL,
        /**
         * State marking a failed redeem operation.
         */
        REDEEM_UNSUCCESSFUL;
    }

    /**
     * Minimum length of a referrer code, also shown as the counter's length.
     */
    private static int minCodeLength = 6;

    /**
     * Helper container for the code input view container. Used to set an error message if any.
     */
    private TextInputLayout codeInputLayout;
    /**
     * Edit view for the referrer code input.
     */
    private EditText codeEditText;
    /**
     * Switches between the button frame and the progress circle.
     */
    private ViewSwitcher buttonSwitcher;
    /**
     * Helper container for the button frame.
     */
    private FrameLayout buttonFrame;
    /**
     * Progress button with animations given by an external library.
     */
    private FABProgressCircle progressCircle;
    /**
     * Main button on the screen to finish the referrer code entry.
     */
    private FloatingActionButton redeemButton;
    /**
     * Container for the warning message view.
     */
    private RelativeLayout warningLayout;

    /**
     * The current state of the activity.
     */
    private RedeemState state;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_share_redeem);

        // on Lollipop and later, let the window draw the system bar backgrounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the window draw the status bar background; this flag is only available on
            // Lollipop and later.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Toolbar toolbar = (Toolbar) findViewById(
                R.id.toolbar_activity_registration_share_redeem_toolbar);
        toolbar.setTitle(R.string.action_share_redeem);
        setSupportActionBar(toolbar);

        codeInputLayout = (TextInputLayout) findViewById(
                R.id.text_input_layout_activity_registration_share_redeem_code_frame);
        // Only sets the counter display; it does not stop longer input.
        codeInputLayout.setCounterMaxLength(minCodeLength);

        codeEditText = (EditText) findViewById(
                R.id.edit_text_activity_registration_share_redeem_code);
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                    final KeyEvent event) {
                boolean handled = false;
                // Only the IME done action is handled; other actions go on to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String code = codeEditText.getText().toString();
                    // client side validation
                    if (code.length() >= minCodeLength) {
                        showWaiting();
                        // The result comes back as a SHARE_REDEEM_SUCCESS or SHARE_REDEEM_FAILED
                        // event in onEvent.
                        ClientNetworkJob.enqueue(
                                "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE",
                                new InteractionModels.ValueHolder(code));
                    } else {
                        // show error directly from client side
                        showRedeemError(getString(
                                R.string.text_registration_share_redeem_code_error_short,
                                minCodeLength));
                    }
                    handled = true;
                }
                return handled;
            }
        });
        codeEditText.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(final CharSequence s, final int start,
                    final int count, final int after) {/* leave blank deliberately */}

            @Override public void onTextChanged(final CharSequence s, final int start,
                    final int before,
                    final int count) {/* leave blank deliberately */}

            // Any text change clears the error and returns to the editing state.
            @Override public void afterTextChanged(final Editable s) {
                resetToEditing();
            }
        });

        buttonSwitcher = (ViewSwitcher) findViewById(
                R.id.view_switcher_activity_registration_share_redeem_button_switcher);
        buttonFrame = (FrameLayout) findViewById(
                R.id.frame_layout_activity_registration_share_redeem_frame);
        progressCircle = (FABProgressCircle) findViewById(
                R.id.fab_progress_circle_activity_registration_share_redeem_frame_spinning);

        redeemButton = (FloatingActionButton) findViewById(
                R.id.floating_action_button_activity_registration_share_redeem_button);
        redeemButton.setImageDrawable(ContextCompat.getDrawable(this,
                R.drawable.selector_fab_button_icon));
        redeemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String code = codeEditText.getText().toString();
                // client side validation
                if (code.length() >= minCodeLength) {
                    showWaiting();
                    ClientNetworkJob.enqueue(
                            "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE",
                            new InteractionModels.ValueHolder(code));
                } else {
                    // show error directly from client side
                    showRedeemError(getString(
                            R.string.text_registration_share_redeem_code_error_short,
                            minCodeLength));
                }
            }
        });

        // initialize layout part for showing a warning for an unqualified account
        // or a rooted device
        warningLayout = (RelativeLayout) findViewById(
                R.id.relative_layout_activity_registration_share_redeem_warning);
        // The rooted warning takes priority; if it is shown, the unqualified warning is not.
        if (DeviceInfoProvider.isRooted()) {
            showWarning(R.string.text_registration_share_redeem_warning_rooted);
        } else {
            final AccountManager manager = AccountManager.getInstance(this);
            // getRegInfo is checked for null before use, so missing registration info means no
            // warning.
            final boolean isUnqualified = (manager.getRegInfo() != null &&
                    manager.getRegInfo().getUnqualified());
            if (isUnqualified) {
                showWarning(R.string.text_registration_share_redeem_warning_unqualified);
            }
        }

        // Set after the views exist, because onStart uses this state to restore the view.
        state = RedeemState.EDIT_CODE;

        if (!EventBus.getDefault().isRegistered(ShareRedeemActivity.this)) {
            EventBus.getDefault().register(ShareRedeemActivity.this);
        }
        EventBus.getDefault().post(
                new Analytics.AnalyticsEvent(
                        Analytics.AnalyticsEvent.ScreenEventType.PROMO_CODE_SCREEN));
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // prevent exiting while waiting for the service's response
                if (RedeemState.WAITING.equals(state)) {
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(
                InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_REDEEM_SHARE_IN));
        // restore the view for the current state
        switch (state) {
            case EDIT_CODE: {
                resetToEditing();
                break;
            }
            case INVALID_CODE: {
                showRedeemError(getString(
                        R.string.text_registration_share_redeem_code_error_short,
                        minCodeLength));
                break;
            }
            case WAITING: {
                showWaiting();
                break;
            }
            case REDEEM_SUCCESSFUL: {
                showRedeemSuccess();
                break;
            }
            case REDEEM_UNSUCCESSFUL: {
                // Uses the manager's last package name as the error text, the same as the failed
                // event.
                showRedeemError(PacketManager.getInstance(this).lastPackageName);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(
                InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_REDEEM_SHARE_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(ShareRedeemActivity.this)) {
            EventBus.getDefault().unregister(ShareRedeemActivity.this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while waiting; otherwise it finishes without setting a result, so the
        // caller gets RESULT_CANCELED.
        if (!RedeemState.WAITING.equals(state)) {
            finishWithResult();
        }
    }

    /**
     * Receives {@link ActionEvent.ActionType} events from the event bus.
     * @param event The event to be processed.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onEvent(final ActionEvent event) {
        // dispatch event according to its type
        switch ((ActionEvent.ActionType) event.type) {
            // Events only come in while registered, from onCreate until onDestroy.
            case SHARE_REDEEM_SUCCESS: {
                showRedeemSuccess();
                break;
            }
            case SHARE_REDEEM_FAILED: {
                showRedeemError(PacketManager.getInstance(this).lastPackageName);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets up a message container to show a warning message to the user. Used at init stage for
     * an unqualified account or a rooted device.
     * @param warningMessage Message to be shown.
     */
    private void showWarning(final int warningMessage) {
        TextView warningText = (TextView) findViewById(
                R.id.text_view_activity_registration_share_redeem_warning_body);
        warningText.setText(warningMessage);
        warningLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the activity's view in an interactive mode to accept the user's input.
     */
    private void resetToEditing() {
        state = RedeemState.EDIT_CODE;

        codeInputLayout.setError(null);
        codeEditText.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        // The button is enabled only when there is text; an empty field keeps it disabled.
        setRedeemButtonEnabled(codeEditText.getText().length() > 0);

        NavigationHelper.showKeyboard(codeEditText);
    }

    /**
     * Stops the user inputs and transforms the button into a progress indicator to signal that the
     * remote call is awaited.
     */
    private void showWaiting() {
        state = RedeemState.WAITING;

        codeEditText.setEnabled(false);
        setProgressVisible(true);
    }

    /**
     * Marks the redeem as successful and closes the screen with an OK result.
     */
    private void showRedeemSuccess() {
        state = RedeemState.REDEEM_SUCCESSFUL;

        setProgressVisible(false);
        setRedeemButtonEnabled(false);
        // Makes the field stop accepting input before the screen closes.
        codeEditText.setInputType(InputType.TYPE_NULL);
        setResult(RESULT_OK);
        finishWithResult();
    }

    /**
     * Provides the possibility of a retry-like editing with corrections where appropriate.
     * @param errorMessage Message on the reason of the error.
     */
    private void showRedeemError(final String errorMessage) {
        // The state is taken from the message: only the client-side "too short" text counts as
        // INVALID_CODE, and any other message counts as a failed redeem.
        final boolean redeemCodeInvalid = getString(
                R.string.text_registration_share_redeem_code_error_short,
                minCodeLength)
                .equals(errorMessage);
        state = redeemCodeInvalid ? RedeemState.INVALID_CODE : RedeemState.REDEEM_UNSUCCESSFUL;

        codeEditText.setEnabled(true);
        NavigationHelper.showKeyboard(codeEditText);

        setProgressVisible(false);
        // The button stays disabled until the text is edited, because resetToEditing enables it
        // again.
        setRedeemButtonEnabled(false);

        codeInputLayout.setError(errorMessage);
        // restore the editable input type, the text remains
        codeEditText.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Enables or disables the main button and tints it accordingly.
     * @param enabled Whether the button is enabled.
     */
    private void setRedeemButtonEnabled(final boolean enabled) {
        redeemButton.setEnabled(enabled);

        final int colorId;
        if (enabled) {
            colorId = R.color.accent;
        } else {
            colorId = R.color.disabled_background;
        }

        redeemButton.setBackgroundTintList(ContextCompat
                .getColorStateList(this, colorId));
    }

    /**
     * Changes the appearance of the button to inform the user about the phase of the progress: the
     * remote call is running or not.
     * @param visible Initial ('not running') or active ('remote call running') shape of the button.
     */
    private void setProgressVisible(final boolean visible) {
        final FrameLayout activeFrame;
        if (visible) {
            activeFrame = progressCircle;
        } else {
            activeFrame = buttonFrame;
        }

        // Switches by child index, so both frames must be direct children of the switcher.
        buttonSwitcher.setDisplayedChild(buttonSwitcher.indexOfChild(activeFrame));

        // measure the progress circle to the button's current size
        progressCircle.measure(redeemButton.getWidth(), redeemButton.getHeight());
        if (visible) {
            progressCircle.show();
        } else {
            progressCircle.hide();
        }
    }

    /**
     * Closes the screen with the submenu exit animation.
     */
    private void finishWithResult() {
        EventBus.getDefault().post(new Analytics.AnalyticsEvent(
                Analytics.AnalyticsEvent.ScreenEventType.PROMO_CODE_CHECK));
        finish();
        // Must be called right after finish so the exit animation is used.
        overridePendingTransition(R.anim.do_nothing_submenu, R.anim.disappear_downward_submenu);
    }
}
