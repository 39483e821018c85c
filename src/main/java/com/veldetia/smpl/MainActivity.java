/*
 * Runs the main screen. A view flipper shows the connection state as one of three panels: the
 * prepaid balance, a live countdown of remaining packet time, or the validity of a fallback plan.
 * A packet drawer is driven by a process-wide PurchaseController. Top-up results appear as
 * snackbars. Lifecycle order matters: onCreate binds views and animations, onStart registers with
 * EventBus and may enqueue a sync, onResume redirects restricted or under-permitted accounts
 * before refreshing, and onResumeFragments starts at most one of three prompts per resume.
 * Model-layer EventBus events refresh parts of the display on the main thread. Counts of
 * special-permission prompts persist in private SharedPreferences from one instance to the next.
 */
package com.veldetia.smpl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.dialog.DialogHelper;
import com.veldetia.smpl.dialog.DrawOverOtherAppsActivity;
import com.veldetia.smpl.dialog.PermissionManager;
import com.veldetia.smpl.dialog.UsageAccessActivity;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.PurchaseRequestEvent;
import com.veldetia.smpl.event.SubscriptionEvent;
import com.veldetia.smpl.event.SystemEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.joblogging.JobFileLogger;
import com.veldetia.smpl.layout.PacketDrawerView;
import com.veldetia.smpl.layout.PurchaseController;
import com.veldetia.smpl.menu.ContactsActivity;
import com.veldetia.smpl.menu.HistoryActivity;
import com.veldetia.smpl.menu.SelfCareActivity;
import com.veldetia.smpl.menu.SettingsActivity;
import com.veldetia.smpl.menu.ShareActivity;
import com.veldetia.smpl.menu.TermsConditionsActivity;
import com.veldetia.smpl.menu.TopUpActivity;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.PokeNotifier;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.registration.PermissionsActivity;
import com.veldetia.smpl.registration.RegistrationFunnel;
import com.veldetia.smpl.registration.RegistrationManager;
import com.veldetia.smpl.registration.ShowcaseActivity;
import com.veldetia.smpl.support.CurrencyFormatter;
import com.veldetia.smpl.support.DateFormatter;
import com.veldetia.smpl.support.LogFiles;
import com.veldetia.smpl.support.NavigationHelper;
import com.veldetia.smpl.support.TimeUnits;

import java.io.File;
import java.util.Locale;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

/**
 * State is split between per-instance fields, rebuilt on every onCreate, and static fields that
 * outlive a single instance within the process.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and handed to the drawer only between onStart and onStop, so drawer
     * callbacks reach the activity only while it is started.
     */
    private PacketDrawerView.OnStateListener drawerListener;


    /**
     * Static, so one controller serves every instance created in the process. The first onCreate
     * creates it with that instance as argument, and later recreations reuse it together with its
     * errorKey and dismissed or unsuccessful state.
     */
    static PurchaseController drawerController;

    PacketDrawerView packetDrawer;

    CoordinatorLayout fabRootLayout;
    FloatingActionButton extendButton;
    /**
     * Built when the drawer finishes hiding after a null-error purchase with more than one active
     * packet; a click on the extend button dismisses it.
     */
    Snackbar extensionSnackbar;

    private TextView statusMsgText;

    /**
     * Shows exactly one of priceLayout, durationLayout or validityLayout, picked by
     * updateStatusDisplay through indexOfChild.
     */
    private ViewFlipper statusFlipper;

    private RelativeLayout priceLayout;
    private TextView priceText;
    private TextView currencyText;

    private RelativeLayout durationLayout;
    private TextView durationValueText;
    private TextView durationUnitText;
    private TextView duration2Text;
    private TextView duration2UnitText;

    private RelativeLayout validityLayout;
    private TextView validityText;

    private TextView balanceUpdateText;

    /**
     * Rebuilt in every onResume that gets past the redirects; showTopUpSnackbar acts only once
     * this is non-null, so a top-up event that arrives before the first such resume shows nothing.
     */
    private Snackbar topUpSnackbar;

    /**
     * Never read. The top-up state that matters is lastBalance together with
     * topUpSnackbar.
     */
    private boolean topUpRequested = false;
    /**
     * Static and read from resources in onCreate; it is the delay before the top-up snackbar
     * appears after TopUpActivity returns OK.
     */
    private static long topUpAnimMs;

    /**
     * This sentinel value means no packet is to be selected. handleIntent sets the key from
     * notification extras, and refreshStatus consumes it once.
     */
    private String selectedPacketKey = "com.veldetia.smpl.MainActivity.UNSET";

    private Animation appearAnimation;
    private Animation disappearAnimation;

    /**
     * Baseline for the top-up snackbar, which shows account.balance minus this value; e.g. a
     * baseline of 100 and a new balance of 250 show 150. It starts as the account balance in
     * onCreate and is replaced by the TopUpActivity result extra.
     */
    private float lastBalance = 0f;
    /**
     * Fixed in onCreate; it decides the currency label, the balance-age text, the price text and
     * whether the top-up menu entry is visible.
     */
    private boolean isPrepaid = true;

    /**
     * Holds the only running countdown; cancelCountdown nulls it, and startCountdown always
     * cancels before creating a new one.
     */
    private CountDownTimer countDownTimer;


    /**
     * Set true at each onResume and cleared there when another screen was launched, so the status
     * refresh in onResume and all prompts in onResumeFragments are skipped for that resume.
     */
    private boolean readyToShowPrompts = true;
    private boolean promptsRemaining = true;

    /**
     * Per-instance flag: it is set on the first eligible resume even when the count is still below
     * the threshold, so each instance advances the stored count at most once.
     */
    private boolean usageAccessPrompted;
    private int usageAccessPromptCount;
    /**
     * Same per-instance rule as usageAccessPrompted, applied to the draw-over-other-apps prompt.
     */
    private boolean drawOverPromptShown;
    private int drawOverPromptCount;
    /**
     * Threshold from config: a special-permission prompt launches only once its count goes
     * strictly above this value.
     */
    private int specialPermissionsMinCount;
    private SharedPreferences prefs;
    /**
     * Minimum age of the last sync before onStart enqueues a new one.
     */
    private long syncIntervalMs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // picks it up.
        setTheme(R.style.AppThemeNoActionBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Private preferences scoped to this screen; they hold the two prompt counters under their
        // string keys.
        prefs = getSharedPreferences(getPackageName() + ".MainActivity", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from Lollipop on, hence the version
            // guard.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // This runs before any view is bound, which works because handleIntent only stores a
        // packet key or starts TopUpActivity for result.
        handleIntent(getIntent());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_main_toolbar);
        toolbar.setTitle(R.string.null_str);
        setSupportActionBar(toolbar);

        // Kept in a static field so the delayed runnable in onActivityResult can read it.
        topUpAnimMs = getResources().getInteger(R.integer.anim_top_up_ms);


        // declare top-up handlers
        drawerListener = new PacketDrawerView.OnStateListener() {
            // The guard keeps a repeated call from restarting the appear animation while the
            // drawer is already showing; the animation's start listener makes the drawer visible.
            @Override
            public void onDrawerShown() {
                if (packetDrawer.getVisibility() != View.VISIBLE) {
                    packetDrawer.startAnimation(appearAnimation);
                }
            }

            @Override
            public void onPurchaseClicked() {
                // Posted sticky, so a subscriber that registers after this post still receives the
                // latest purchase request.
                EventBus.getDefault().postSticky(new PurchaseRequestEvent(PurchaseRequestEvent.PurchaseSource.PURCHASE_REQUEST_FROM_APP));
            }

            @Override
            public void onDismissed() {
                // The drawer is only animated out if visible; the disappear animation's end
                // listener sets it to GONE.
                if (packetDrawer.getVisibility() == View.VISIBLE) {
                    packetDrawer.startAnimation(disappearAnimation);
                }
            }

            @Override
            public void onPurchaseResultShown() {
                // Reported when the drawer shows a purchase result, separate from the screen in
                // and out events.
                EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.APP_PURCHASE));
            }
        };

        // read config params
        ConfigReader reader = ConfigReader.getInstance(this);
        // getValue returns a value that is cast to Integer, so this config entry must hold an
        // integer.
        syncIntervalMs = (Integer) reader.getValue(R.integer.interval_fetch_sync_ms, ConfigReader.ResourceType.integer);

        // instantiate data fields
        statusMsgText = (TextView) findViewById(R.id.text_view_activity_main_status_msg);

        statusFlipper = (ViewFlipper) findViewById(R.id.view_flipper_activity_main_status_display);

        priceLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_main_status_display_price);
        priceText = (TextView) findViewById(R.id.text_view_activity_main_status_price);
        currencyText = (TextView) findViewById(R.id.text_view_activity_main_status_currency);

        durationLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_main_status_display_duration);
        durationValueText = (TextView) findViewById(R.id.text_view_activity_main_status_duration_1);
        durationUnitText = (TextView) findViewById(R.id.text_view_activity_main_status_duration_1_unit);
        duration2Text = (TextView) findViewById(R.id.text_view_activity_main_status_duration_2);
        duration2UnitText = (TextView) findViewById(R.id.text_view_activity_main_status_duration_2_unit);

        validityLayout = (RelativeLayout) findViewById(R.id.relative_layout_activity_main_status_display_msg_validity);
        validityText = (TextView) findViewById(R.id.text_view_activity_main_status_msg_validity);

        balanceUpdateText = (TextView) findViewById(R.id.text_view_activity_main_balance_update);
        // Read only here. A change of account type shows up only after the activity is recreated,
        // and the currency label is hidden for postpaid.
        isPrepaid = !AccountManager.getInstance(this).isPostpaidFwd();
        currencyText.setVisibility(isPrepaid ? View.VISIBLE : View.GONE);


        // instantiate packet drawer and controller
        if (drawerController == null)
            drawerController = new PurchaseController(this);

        // The drawer is bound to the shared controller, so its state survives recreation of this
        // activity.
        packetDrawer = (PacketDrawerView) findViewById(R.id.packet_drawer_view_activity_main_packets);
        packetDrawer.setController(drawerController);
        packetDrawer.setLogoVisible(false);
        packetDrawer.setTopUpEnabled(false);

        extendButton = (FloatingActionButton) findViewById(R.id.floating_action_button_activity_main_packet_extend);
        extendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click first clears any pending extension message. It resets the controller
                // only when the drawer is hidden; when the drawer is visible, the click does
                // nothing more.
                if (extensionSnackbar != null && extensionSnackbar.isShown()) {
                    extensionSnackbar.dismiss();
                }
                if (packetDrawer.getVisibility() != View.VISIBLE) {
                    drawerController.resetState();
                }
            }
        });


        usageAccessPrompted = false;
        // Prompt counters persisted by earlier instances; both default to 0 on first run.
        usageAccessPromptCount = prefs.getInt("com.veldetia.smpl.MainActivity.PREF_KEY_USAGE_ACCESS", 0);
        drawOverPromptShown = false;
        drawOverPromptCount = prefs.getInt("com.veldetia.smpl.MainActivity.PREF_KEY_DRAW_OVER_OTHER_APPS", 0);
        specialPermissionsMinCount = (Integer) reader.getValue(R.integer.special_permissions_min_cnt, ConfigReader.ResourceType.integer);

        fabRootLayout = (CoordinatorLayout) findViewById(R.id.frame_layout_activity_main_fab_root);

        appearAnimation = AnimationUtils.loadAnimation(this, R.anim.appear_upward);
        appearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The drawer becomes visible at the start, not the end, so the upward animation is
                // seen. The extend button is hidden and input is blocked until the animation ends.
                extendButton.hide();
                packetDrawer.setEnabled(false);         // disabled during animation
                packetDrawer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                packetDrawer.setEnabled(true);          // re-activate on animation completed
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        disappearAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear_downward);
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                packetDrawer.setEnabled(false);         // disabled during animation
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The drawer goes GONE only after the animation finishes. The three checks below
                // run in order, and only the first one that matches acts.
                packetDrawer.setVisibility(View.GONE);
                extendButton.show();

                // With the null-purchase error and more than one active packet, the extension
                // snackbar is shown with the controller's duration text, and the controller is not
                // reset. Otherwise an unsuccessful flow is reset, and so is a dismissed flow whose
                // error is packet deleted or not available.
                if ("com.veldetia.smpl.layout.PacketDrawerController.PURCHASE_ERROR_NULL".equals(drawerController.errorKey) && PacketManager.getInstance(MainActivity.this).activePacketInfo.getActivePackets().size() > 1) {
                    extensionSnackbar = Snackbar.make(fabRootLayout, getString(R.string.snackbar_msg_extension, drawerController.durationText), Snackbar.LENGTH_LONG);
                    extensionSnackbar.show();
                } else if (drawerController.isUnsuccessful()) {
                    drawerController.resetState();
                } else if (drawerController.isDismissed()
                        && (getString(R.string.err_packet_deleted).equals(drawerController.errorKey)
                        || getString(R.string.err_packet_not_available).equals(drawerController.errorKey))) {
                    drawerController.resetState();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });


        // retrieve last balance for comparison in case of top-up
        AccountManager account = AccountManager.getInstance(this);
        // Initial baseline for the top-up difference, until onActivityResult replaces it.
        lastBalance = account.balance;


        // notify load for funnel tracking
        EventBus.getDefault().post(new RegistrationFunnel.FunnelEvent(RegistrationFunnel.FunnelEvent.ScreenType.MAIN_APP_SCREEN));

    }

    @Override
    public void onStart(){
        super.onStart();

        // The guard avoids registering twice, which EventBus rejects with an exception; onStop
        // unregisters in a matching way.
        if (!EventBus.getDefault().isRegistered(this)) { EventBus.getDefault().register(this); }

        // set external handler in drawer
        packetDrawer.setOnStateListener(drawerListener);

        // schedule update if due
        long lastSyncTime = AccountManager.getInstance(this).syncUpdateTime;
        long now = System.currentTimeMillis();
        // A lastSyncTime of 0 means no recorded sync, so no sync is enqueued here. With an
        // interval of 3600000 ms, a start exactly 3600000 ms after the last sync enqueues one,
        // because the test is >=.
        if (lastSyncTime != 0 && (now >= lastSyncTime + syncIntervalMs)) {
            ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
        }

        // The balance-age text is relative to the current time, so it is recomputed at every
        // start.
        updateBalanceText();

        RegistrationManager registrationManager = RegistrationManager.getInstance(this);
        // An unregistered account is sent to the intro screen, but this method still finishes, so
        // registration to EventBus and the drawer listener stay in place.
        if (!AccountManager.getInstance(registrationManager.appContext).isRegistered()) {
            NavigationHelper.openIntroScreen(registrationManager.appContext);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        readyToShowPrompts = true;

        // check prerequisites (in order of priority)
        boolean permissionsActivityLaunched = false;
        // Checks run in priority order: a restricted account goes to self care, and otherwise
        // missing required permissions open PermissionsActivity. Either way, the refresh and
        // prompts below are skipped.
        if (AccountManager.getInstance(this).isRestricted()) {
            // CLEAR_TOP with NEW_TASK brings self care forward and clears activities above it in
            // its task.
            Intent intent = new Intent(this, SelfCareActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            permissionsActivityLaunched = true;
        } else if (!PermissionManager.getInstance(this).areRequiredPermissionsGranted()) {
            startActivity(new Intent(this, PermissionsActivity.class));
            permissionsActivityLaunched = true;
        }
        if (permissionsActivityLaunched) readyToShowPrompts = false;

        if (!readyToShowPrompts) return;


        // proceed if ready
        if (!drawerController.isDismissed() && !drawerController.isUnsuccessful()) {
            // A purchase flow still in progress is re-announced to the drawer, while a dismissed
            // or failed one is cleared before the screen is shown.
            drawerController.notifyCurrentState();
        } else {
            drawerController.resetState();
        }

        // Rebuilt here so showTopUpSnackbar has a non-null instance; the message uses the balance
        // difference at this moment.
        topUpSnackbar = buildTopUpSnackbar();
        refreshStatus();

        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_MAIN_IN));

    }

    @Override
    protected final void onResumeFragments() {
        // This runs after onResume, so readyToShowPrompts already reflects this resume's redirect
        // checks.
        super.onResumeFragments();

        if (!readyToShowPrompts) return;

        promptsRemaining = true;

        // Prompts are tried in order: usage access, then draw over other apps, then the dialog
        // helper. Clearing promptsRemaining lets at most one of them start per resume, and the
        // first two need a non-trial visible packet.
        if (promptsRemaining && !usageAccessPrompted && hasActivePackets()) {
            if (UsageAccessActivity.shouldPrompt(this)) {
                usageAccessPrompted = true;
                // The pre-increment counts this eligible resume. With a threshold of 2 and a
                // stored 0, the first two instances only count, and the third launches the screen
                // after a 400 ms delay with the submenu transition.
                if (++usageAccessPromptCount > specialPermissionsMinCount) {
                    // launch with a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MainActivity.this, UsageAccessActivity.class));
                            overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
                        }
                    }, 400);
                    // Cleared when the launch is scheduled, not when it runs, so the later prompts
                    // are skipped for this resume.
                    promptsRemaining = false;
                }
            }
        }
        if (promptsRemaining && !drawOverPromptShown && hasActivePackets()) {
            if (DrawOverOtherAppsActivity.shouldPrompt(this)) {
                drawOverPromptShown = true;
                // Same counting rule as usage access, with its own counter and preference key.
                if (++drawOverPromptCount > specialPermissionsMinCount) {
                    // launch with a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MainActivity.this, DrawOverOtherAppsActivity.class));
                            overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
                        }
                    }, 400);
                    promptsRemaining = false;
                }
            }
        }
        // The dialog helper is attached here and detached in onPause and onDestroy, so it only
        // shows dialogs while this screen is resumed.
        if (promptsRemaining && AccountManager.getInstance(this).isRegistered()) {
            DialogHelper.getInstance(this);
            DialogHelper.attach(this);
            DialogHelper.getInstance(this).showDialog();
            promptsRemaining = false;
        }

    }

    @Override
    protected void onPause() {
        DialogHelper.getInstance(this);
        // Mirrors the attach in onResumeFragments.
        DialogHelper.detach(this);

        super.onPause();
    }

    @Override
    public void onStop() {
        // Unregistered while stopped; model events posted in that window do not reach these
        // subscribers.
        if (EventBus.getDefault().isRegistered(this)) { EventBus.getDefault().unregister(this); }

        // Saves the drawer's state and drops the listener, so drawer callbacks cannot reach the activity
        // while it is stopped.
        packetDrawer.saveState();
        packetDrawer.setOnStateListener(null);

        // This stops ticks into a hidden screen; the next refreshStatus starts a fresh countdown
        // from the current total duration.
        cancelCountdown();

        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_MAIN_OUT));

        super.onStop();
    }

    @Override
    protected void onDestroy(){
        DialogHelper.getInstance(this);
        DialogHelper.detach(this);

        // The shared controller outlives this view, so the drawer is detached from it before the
        // activity goes away.
        packetDrawer.detach();
        // Nulled after detach. Any later drawer callback that touches packetDrawer would then
        // fail; the delayed top-up snackbar checks for it.
        packetDrawer = null;

        // A count is saved only while it is at or below the threshold. Once a prompt launches, the
        // stored value stays at the threshold, so with a threshold of 2 every later instance
        // counts to 3 and may launch the prompt again.
        if (usageAccessPromptCount <= specialPermissionsMinCount) prefs.edit().putInt("com.veldetia.smpl.MainActivity.PREF_KEY_USAGE_ACCESS", usageAccessPromptCount).apply();
        if (drawOverPromptCount <= specialPermissionsMinCount) prefs.edit().putInt("com.veldetia.smpl.MainActivity.PREF_KEY_DRAW_OVER_OTHER_APPS", drawOverPromptCount).apply();

        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // An intent delivered to the existing instance is handled like the launch intent; a packet
        // key it carries is applied at the next refreshStatus.
        handleIntent(intent);
    }

    /** Handler for {@link EventBus} events from model layer. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ActionEvent actionEvent){

        // Action types without a case below are ignored.
        ActionEvent.ActionType eventName = (ActionEvent.ActionType) actionEvent.type;

        switch (eventName) {
            case BUY_SUCCESS:
                refreshStatus();
                break;

            case BALANCE_SUCCESS:
                // Only the price and balance-age texts change; the flipper keeps its current
                // panel.
                updatePriceText();
                break;

            case SYNC_SUCCESS:
                // This uses PacketManager.hasActivePackets directly, unlike the private helper,
                // which also excludes trial packets.
                updateStatusDisplay(PacketManager.getInstance(this).hasActivePackets());
                break;

            case TOP_UP_SUCCESS:
                // Shows nothing if topUpSnackbar is still null or a top-up snackbar is already on
                // screen.
                showTopUpSnackbar();
                break;
        }
    }

    /** Handler for {@link EventBus} events from model layer. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SystemEvent systemEvent){

        SystemEvent.SystemEventType eventName = (SystemEvent.SystemEventType) systemEvent.type;

        switch (eventName) {
            case RESET_SOFT_SUCCESS:
                PacketManager pm = PacketManager.getInstance(this);
                // A soft reset acts only if active or fallback packets exist. It clears both
                // lists, announces expiry, removes the notification, persists the empty state,
                // drops the stored most-bought counts, and cancels the two alarms.
                if (!pm.activePacketInfo.getActivePackets().isEmpty() || !pm.activePacketInfo.getFallbackPackets().isEmpty()) {
                    pm.activePacketInfo.getActivePackets().clear();
                    pm.activePacketInfo.getFallbackPackets().clear();
                    // Posted from the main thread to MAIN-mode subscribers, so this activity's own
                    // SubscriptionEvent handler runs refreshStatus before the following lines
                    // execute.
                    EventBus.getDefault().post(new SubscriptionEvent(SubscriptionEvent.SubscriptionState.EXPIRED));
                    PokeNotifier.getInstance(pm.context).clearNotification(11223344);
                    pm.storeActiveInfo();
                    SharedPreferences.Editor editor = pm.preferences.edit();
                    editor.remove("mostBought");
                    editor.apply();
                    pm.mostBoughtCounts.clear();
                    // Cancelling matches PendingIntents with the same request code 0 and equal
                    // intents, so these must match how the alarms were set.
                    pm.alarmManager.cancel(PendingIntent.getBroadcast(pm.context, 0, pm.expiringIntent, 0));
                    pm.alarmManager.cancel(PendingIntent.getBroadcast(pm.context, 0, pm.expiredIntent, 0));
                }

                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SubscriptionEvent subscriptionEvent){

        SubscriptionEvent.SubscriptionState eventName = (SubscriptionEvent.SubscriptionState) subscriptionEvent.type;

        switch (eventName) {
            // Both states change which status panel applies, so both re-run the full refresh.
            case FALLBACK:
            case EXPIRED:
                refreshStatus();
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results are handed on unchanged to the shared PermissionManager.
        PermissionManager.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1001 is the request code used by handleIntent for TopUpActivity. On OK, the extra
        // becomes the new baseline, or 0 without data; e.g. an extra of 40 and a later balance of
        // 90 show 50.
        if (requestCode == 1001) {
            if (resultCode == TopUpActivity.RESULT_OK) {
                lastBalance = (data != null) ? data.getFloatExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", 0f) : 0f;

                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed run may happen after onDestroy has nulled packetDrawer,
                        // which the snackbar needs as its anchor.
                        if (packetDrawer != null) {
                            showTopUpSnackbar();
                        }
                    }
                }, topUpAnimMs);

            } else if (resultCode == TopUpActivity.RESULT_CANCELED) {
                // A cancelled top-up still replaces the baseline, but no snackbar is scheduled.
                lastBalance = (data != null) ? data.getFloatExtra("com.veldetia.smpl.menu.TopUpActivity.RESULT_EXTRA_DATA", 0f) : 0f;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);


        MenuItem history = menu.findItem(R.id.action_history);
        // The title changes only for postpaid accounts; prepaid keeps the title from the menu
        // resource.
        if (history != null && !isPrepaid) {
            history.setTitle((isPrepaid) ? R.string.action_history : R.string.action_history_postpaid);
        }

        // Each lookup is null-checked, so a menu resource without one of these items still
        // inflates. Top-up is visible only for prepaid accounts.
        MenuItem selfcare = menu.findItem(R.id.action_self_care);
        if (selfcare != null) { selfcare.setVisible(false); }

        MenuItem showcase = menu.findItem(R.id.action_showcase);
        if (showcase != null) { showcase.setVisible(true);}

        MenuItem topup = menu.findItem(R.id.action_top_up);
        if (topup != null) { topup.setVisible(isPrepaid); }

        MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) { settings.setVisible(true); }

        MenuItem share = menu.findItem(R.id.action_share);
        if (share != null) { share.setVisible(true); }

        // entries not relevant here are hidden

        MenuItem upload = menu.findItem(R.id.action_upload);
        // Log upload, resets, forced sync and log handling stay hidden here, although
        // onOptionsItemSelected still handles their ids.
        if (upload != null) { upload.setVisible(false); }

        MenuItem clearPurchases = menu.findItem(R.id.action_reset_clear_purchase);
        if (clearPurchases != null) { clearPurchases.setVisible(false); }

        MenuItem reset = menu.findItem(R.id.action_reset_trial);
        if (reset != null) { reset.setVisible(false); }

        MenuItem reregister = menu.findItem(R.id.action_reset_reregister_account);
        if (reregister != null) { reregister.setVisible(false); }


        MenuItem force = menu.findItem(R.id.action_force_sync);
        if (force != null) { force.setVisible(false); }

        MenuItem readLogs = menu.findItem(R.id.action_read_logs);
        if (readLogs != null) { readLogs.setVisible(false); }

        MenuItem deleteLogs = menu.findItem(R.id.action_delete_logs);
        if (deleteLogs != null) { deleteLogs.setVisible(false); }

        // Returning true makes the menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean processed = false;

        // Every recognised id sets processed to true; only unknown ids reach the superclass.
        switch (item.getItemId()) {
            case R.id.action_self_care:
                startActivity(new Intent(MainActivity.this, SelfCareActivity.class));
                processed = true;
                break;
            case R.id.action_history:
                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
                processed = true;
                break;
            case R.id.action_terms_conditions:
                startActivity(new Intent(MainActivity.this, TermsConditionsActivity.class));
                processed = true;
                break;
            case R.id.action_contacts:
                startActivity(new Intent(MainActivity.this, ContactsActivity.class));
                processed = true;
                break;
            case R.id.action_showcase:
                startActivity(new Intent(MainActivity.this, ShowcaseActivity.class));
                processed = true;
                break;
            case R.id.action_top_up:
                // The top-up entry opens a browser URL; TopUpActivity is reached only through the
                // TOP_UP intent action in handleIntent.
                NavigationHelper.openUrlInBrowser(this, getString(R.string.top_up_in_app_via_url));
                processed = true;
                break;
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                processed = true;
                break;
            case R.id.action_share:
                startActivity(new Intent(MainActivity.this, ShareActivity.class));
                processed = true;
                break;
            case R.id.action_upload:
                // Upload and forced sync go through enqueueWithBackoff, while the three reset jobs
                // use enqueue with a null second argument.
                ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS");
                processed = true;
                break;
            case R.id.action_reset_clear_purchase:
                ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES", null);
                processed = true;
                break;
            case R.id.action_reset_trial:
                ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT", null);
                processed = true;
                break;
            case R.id.action_reset_reregister_account:
                ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD", null);
                processed = true;
                break;
            case R.id.action_force_sync:
                ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
                processed = true;
                break;
            case R.id.action_read_logs:
                JobFileLogger.readLogFile(this);
                processed = true;
                break;

            case R.id.action_delete_logs:
                // Deletes only file.txt inside the joblogging folder under the app's files
                // directory.
                File baseFolder = new File(getApplicationContext().getFilesDir() + "/joblogging");
                File file = new File(baseFolder, "file.txt");
                LogFiles.deleteQuietly(file);

                processed = true;
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                processed = super.onOptionsItemSelected(item);
                break;
        }

        // Menu dispatch relies on this value: true for handled ids, and the superclass result
        // otherwise.
        return processed;
    }

    private void handleIntent(Intent intent) {

        // Any extras bundle overwrites selectedPacketKey; if the bundle lacks the key, the default
        // puts it back to the sentinel.
        if (intent != null ) {
            Bundle b = intent.getExtras();

            // check in case we came back from notification flow
            if (b != null) {
                selectedPacketKey = b.getString("com.veldetia.smpl.notification.NotificationTracker.PACKET_SELECTED", "com.veldetia.smpl.MainActivity.UNSET");

            }
        }

        if (intent != null) {
            String action = intent.getAction();

            // Each delivery of a TOP_UP action, at creation or through onNewIntent, starts
            // TopUpActivity for result 1001, which onActivityResult handles.
            if (action != null && "TOP_UP".equals(action)) {
                startActivityForResult(new Intent(this, TopUpActivity.class), 1001);
                this.overridePendingTransition(R.anim.appear_upward_submenu, R.anim.do_nothing_submenu);
            }
        }

    }


    /** Check for presence of active packets.
     * @return true if non-trial packet available, false otherwise
     */
    private boolean hasActivePackets() {
        // True only when no trial packet exists and at least one visible packet does; this gates
        // the special-permission prompts.
        return !PacketManager.getInstance(this).hasTrialPacket() && !PacketManager.getInstance(this).getVisiblePackets().isEmpty();
    }

    /**
     * Refresh UI elements according to current app state.
     */
    private void refreshStatus() {

        // Both the status panel and the drawer's balance row follow the same hasActivePackets
        // value.
        boolean hasActive = PacketManager.getInstance(this).hasActivePackets();

        updateStatusDisplay(hasActive);
        packetDrawer.setBalanceVisibility(hasActive);

        // optionally select packet on return from notification
        if (!"com.veldetia.smpl.MainActivity.UNSET".equals(selectedPacketKey)) {
            // The key is reset right after use, so later refreshes do not select the packet again.
            packetDrawer.selectPacket(selectedPacketKey);
            selectedPacketKey = "com.veldetia.smpl.MainActivity.UNSET";
        }
    }

    /**
     * Show main screen connection state summary.
     * @param hasActive whether any active packets present, false if none available
     */
    private void updateStatusDisplay(boolean hasActive) {
        // Status text: not connected without packets, the current packet's title while a fallback
        // is active, and connected otherwise.
        String connStatus = (!hasActive) ? getResources().getString(R.string.text_destination_info_msg_not_connected):
                (PacketManager.getInstance(this).isFallbackPacketActive()) ? PacketManager.getInstance(this).getCurrentActivePacket().getTitle() : getResources().getString(R.string.text_destination_info_msg_connected);
        statusMsgText.setText(connStatus);

        if (!hasActive) {
            // no packets
            updatePriceText();

            // With no packets, the price panel is shown after its text is refreshed.
            statusFlipper.setDisplayedChild(statusFlipper.indexOfChild(priceLayout));

        } else {
            if (PacketManager.getInstance(this).isFallbackPacketActive()) {

                ActivePacket fallback = PacketManager.getInstance(this).getCurrentActivePacket();

                // A null fallback packet leaves the flipper on whatever panel it already showed.
                if (fallback != null) {
                    // got fallback packet, show expiry

                    DateTime activation = DateTime.parse(fallback.getActivation(), ISODateTimeFormat.dateTimeParser());
                    // Expiry is the ISO activation time plus the ISO period; e.g. a period of P7D
                    // puts expiry seven days after activation. Joda throws
                    // IllegalArgumentException on malformed input.
                    DateTime expiry = activation.plus(Period.parse(fallback.getDuration(), ISOPeriodFormat.standard()));
                    String expiryText = DateFormatter.getInstance(this).formatDate(expiry.getMillis());

                    // An expired fallback is shown exactly like having no packets.
                    if (expiry.isBeforeNow()) {
                        // no packets (again)
                        updatePriceText();

                        statusFlipper.setDisplayedChild(statusFlipper.indexOfChild(priceLayout));
                    } else {
                        // non-expired fallback packet
                        validityText.setText(getString(R.string.text_destination_info_msg_plan_validity, expiryText));

                        statusFlipper.setDisplayedChild(statusFlipper.indexOfChild(validityLayout));
                    }
                }

            } else {
                // got normal packet(s), show countdown

                cancelCountdown();

                // toStandardDuration assumes standard days and weeks, and Joda throws for periods
                // that contain months or years. The unit chosen from the period sets the countdown
                // granularity.
                Period duration = PacketManager.getInstance(this).getTotalDuration();
                startCountdown(duration.toStandardDuration().getMillis(), TimeUnits.unitOf(duration));

                statusFlipper.setDisplayedChild(statusFlipper.indexOfChild(durationLayout));
            }
        }
    }

    /**
     * Update UI displaying last update time to keep it in sync with real time.
     */
    private void updateBalanceText() {
        if (isPrepaid) {
            // check last update time
            long lastUpdate = AccountManager.getInstance(this).balanceUpdateTime;
            // A balanceUpdateTime of 0 gives a huge difference, so the date form is chosen.
            long diff = System.currentTimeMillis() - lastUpdate;

            // Age tiers: at least one day shows a numeric date without the year, at least one
            // minute shows the time of day, and anything younger shows the recent-update text;
            // e.g. 30 s gives recent, 2 h gives time of day, 26 h gives date.
            String updateText = (diff >= DateUtils.DAY_IN_MILLIS ) ? getString(R.string.text_history_balance_msg_body, DateUtils.formatDateTime(DateFormatter.getInstance(this).context, lastUpdate, DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_NO_YEAR)):
                    (diff >= DateUtils.MINUTE_IN_MILLIS) ?
                            getString(R.string.text_history_balance_msg_body_time_of_day, DateFormatter.getInstance(this).formatTime(lastUpdate)) : getString(R.string.text_history_balance_msg_body_recent_update);

            // toLowerCase uses the default locale, so the casing rules follow the device language.
            String balanceUpdateMsg = getString(R.string.text_destination_info_msg_main_balance) + ", " + updateText.toLowerCase();
            balanceUpdateText.setText(balanceUpdateMsg);
        } else {
            // no such thing in postpaid
            balanceUpdateText.setText("");
        }
    }

    /**
     * Displays given duration and counts down according to provided unit.
     */
    private void startCountdown(final long millis, TimeUnits.Unit unit) {
        // Cancelling first keeps only one timer alive, which matters because onTick calls this
        // method again to drop a level.
        cancelCountdown();

        // The first pair of views shows the next larger unit and the second pair shows the given
        // unit.
        final TimeUnits.Unit largerUnit = TimeUnits.nextLarger(unit);

        durationUnitText.setText(TimeUnits.getInstance(MainActivity.this).getUnitLabel(largerUnit));
        duration2UnitText.setText(TimeUnits.getInstance(MainActivity.this).getUnitLabel(unit));

        // The timer ticks once per unit, so the smaller value changes on every tick.
        final long countdownInterval = TimeUnits.getInstance(MainActivity.this).getUnitMillis(unit);
        countDownTimer = new CountDownTimer(millis, countdownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each value is remaining millis divided by that level's unit length, modulo its
                // unit count; e.g. 5400000 ms over a 3600000 ms unit gives 1 before the modulo.
                long largerUnitValue = millisUntilFinished / TimeUnits.getInstance(MainActivity.this).getUnitMillis(largerUnit) % TimeUnits.getInstance(MainActivity.this).getUnitCount(largerUnit);
                long unitValue = millisUntilFinished / TimeUnits.getInstance(MainActivity.this).getUnitMillis(unit) % TimeUnits.getInstance(MainActivity.this).getUnitCount(unit);

                // When the larger level reaches zero above seconds, a new countdown starts one
                // unit smaller with the remaining time. That call cancels this timer from inside
                // its own tick.
                if (largerUnitValue == 0L && !TimeUnits.Unit.SEC.equals(unit)) {
                    // adjust larger unit in case of exhausted largerUnitValue
                    // re-start countdown with smaller unit

                    (MainActivity.this).startCountdown(millisUntilFinished, TimeUnits.nextSmaller(unit));

                } else {
                    // This is reached at seconds level or with a non-zero larger value; a zero
                    // larger value hides the first pair rather than showing 0.
                    if (largerUnitValue == 0) {
                        // really exhausted both levels
                        MainActivity.this.durationValueText.setVisibility(View.GONE);
                        MainActivity.this.durationUnitText.setVisibility(View.GONE);
                    } else {
                        // show non-zero value for larger unit
                        MainActivity.this.durationValueText.setVisibility(View.VISIBLE);
                        MainActivity.this.durationUnitText.setVisibility(View.VISIBLE);

                        MainActivity.this.durationValueText.setText(formatTime(largerUnitValue, largerUnit));
                    }

                    MainActivity.this.duration2Text.setText(formatTime(unitValue, unit));
                }

            }

            @Override
            public void onFinish() { }

            private String formatTime(long value, TimeUnits.Unit unit) {
                // Minutes and seconds are zero-padded to two digits, other units are not; e.g. 5
                // shows as 05 for minutes and as 5 for hours.
                return (TimeUnits.Unit.MIN.equals(unit) || TimeUnits.Unit.SEC.equals(unit)) ?
                        String.format(Locale.getDefault(), "%02d", (int) value) :
                        String.format(Locale.getDefault(), "%d", (int) value);
            }

        }.start();
    }

    /**
     * Cancel main screen countdown.
     */
    private void cancelCountdown() {
        // Nulling after cancel turns repeated calls into no-ops and lets startCountdown tell that
        // no timer runs.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Show the top-up snackbar with the loaded amount if it is not already shown.
     */
    private void showTopUpSnackbar() {
        // The snackbar is rebuilt before showing so the amount reflects the balance at this
        // moment, not at the last onResume.
        if (topUpSnackbar != null && !topUpSnackbar.isShown()) {
            topUpSnackbar = buildTopUpSnackbar();

            topUpSnackbar.show();
        }

    }
    private Snackbar buildTopUpSnackbar() {
        String snackbarText;

        AccountManager account = AccountManager.getInstance(this);
        float newBalance = account.balance;

        // The difference can be zero or negative if the balance did not rise; it is formatted as
        // given.
        float diff = newBalance - lastBalance;

        String txt = CurrencyFormatter.getInstance(this).formatCurrency(diff);
        snackbarText = getString(R.string.snackbar_top_up_msg, txt);


        // Snackbar.make uses packetDrawer to find a parent layout, so it must not be null here.
        return Snackbar.make(packetDrawer, snackbarText, Snackbar.LENGTH_SHORT);
    }

    /**
     * Update price info based on current prepaid balance.
     */
    private void updatePriceText() {

        if (isPrepaid) {

            AccountManager account = AccountManager.getInstance(this);
            float balance = account.balance;

            // formatDecimal gives the number alone; the currency label is a separate view that is
            // visible only for prepaid accounts.
            priceText.setText(CurrencyFormatter.getInstance(this).formatDecimal(balance));
        } else {
            priceText.setText("");
        }

        // The balance-age text is refreshed together with the price so the two stay consistent.
        updateBalanceText();
    }

}
