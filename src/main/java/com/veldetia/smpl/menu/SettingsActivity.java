/*
 * Shows the settings screen and keeps a drawer on/off flag in a private preferences file that the
 * static helpers at the bottom also use. Taps on the drawer row or its switch save the flag, then
 * broadcastDrawerState posts it on the EventBus and, when enabling, starts a quick buy check. The
 * language row opens the system locale screen, and a Handler rotates its caption while the
 * activity is started. The unregister row confirms through a reused dialog and queues an
 * unregister network job. An UNREG_FAILED event shows a retry snackbar, but it is received only
 * between onStart and onStop.
 */
package com.veldetia.smpl.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.veldetia.smpl.config.ConfigProvider;
import com.veldetia.smpl.dialog.DialogHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.jobs.QuickBuyCheckJob;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.support.StringCycler;
import com.veldetia.smpl.support.StringFormatter;

import java.util.concurrent.TimeUnit;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * General preferences activity.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference key for the drawer flag; getBooleanSetting also compares incoming keys against it
     * to choose the config default.
     */
    private static final String PREF_KEY_DRAWER = "com.veldetia.smpl.menu.SettingsActivity.PREF_KEY_DRAWER";
    /**
     * Created with the activity on the main thread, so the caption rotation posted to it runs
     * there and may touch views.
     */
    private final Handler handler = new Handler();
    private RelativeLayout rootLayout;
    private Snackbar unregisterSnackbar;
    private SwitchCompat drawerSwitch;
    private TextSwitcher languageSwitcher;
    private StringCycler rotatingTexts;
    private SharedPreferences preferences;
    private boolean drawerEnabled;
    /**
     * Self-rescheduling caption task; set while a rotation is pending and cleared in onStop so
     * onStart builds a fresh one.
     */
    private Runnable rotationTask;
    /**
     * Built on the first unregister tap, reused on later taps, and dismissed in onDestroy.
     */
    AlertDialog unregisterDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The same file getBooleanSetting and saveDrawerSetting read and write, so both routes see
        // one stored value.
        preferences = getPreferences(this);

        //Draw system bar backgrounds (api21+ only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        rootLayout =
                (RelativeLayout) findViewById(R.id.relative_layout_activity_settings);

        final Toolbar toolbar =
                (Toolbar) findViewById(R.id.toolbar_activity_settings_toolbar);
        toolbar.setTitle(R.string.action_settings);
        setSupportActionBar(toolbar);

        // Config default for the drawer, used only while no stored value exists; the stored value
        // is read at the end of onCreate.
        drawerEnabled =
                ConfigProvider.getInstance(this).getBoolean(R.bool.default_standalone_packet_drawer_setting);

        //get views from layout
        final RelativeLayout enableDrawerLayout = (RelativeLayout)
                findViewById(R.id.relative_layout_activity_settings_enable_drawer);
        drawerSwitch = (SwitchCompat)
                findViewById(R.id.switch_activity_settings_enable_drawer_button);
        // Shows the default first; the restore step at the end of onCreate sets the final state.
        drawerSwitch.setChecked(drawerEnabled);
        final RelativeLayout languageSwitcherLayout = (RelativeLayout)
                findViewById(R.id.relative_layout_activity_settings_switch_language);
        languageSwitcher = (TextSwitcher)
                findViewById(R.id.text_switcher_activity_settings_switch_language_body);
        final RelativeLayout unregisterLayout = (RelativeLayout)
                findViewById(R.id.relative_layout_activity_settings_unregister);

        //listeners
        enableDrawerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tap hit the row, not the switch, so the switch has not changed yet and is
                // flipped by hand.
                final boolean newValue = !drawerSwitch.isChecked();
                drawerSwitch.setChecked(newValue);

                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREF_KEY_DRAWER, newValue);
                editor.apply();
                // Broadcast after apply(), which updates the in-memory preferences at once, so
                // anything reading the setting on the event sees the new value.
                broadcastDrawerState(newValue);

                // Only row taps post this analytics event; direct taps on the switch below do not.
                EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(newValue ?
                        InteractionModels.AnalyticsEvent.AnalyticsEventKind.SETTINGS_DRAWER_ENABLE :
                        InteractionModels.AnalyticsEvent.AnalyticsEventKind.SETTINGS_DRAWER_DISABLE));
            }
        });

        drawerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The switch has already toggled itself when its click listener runs, so its
                // current state is the new value.
                final boolean newValue = drawerSwitch.isChecked();
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREF_KEY_DRAWER, newValue);
                editor.apply();
                broadcastDrawerState(newValue);
            }
        });

        languageSwitcherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final Intent intent =
                            new Intent(android.provider.Settings.ACTION_LOCALE_SETTINGS);
                    startActivity(intent);
                } catch (final Exception e) {
                    // Reached when no activity handles the locale settings intent or startActivity
                    // fails otherwise; the failure is posted as an event and shown as a long
                    // toast.
                    final DeviceEvent deviceEvent =
                            new DeviceEvent(DeviceEvent.DeviceEventType.APP_USAGE_NOSETTINGS);
                    EventBus.getDefault().post(deviceEvent);

                    Toast.makeText(
                            SettingsActivity.this,
                            R.string.text_settings_switch_language_not_found,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        final Animation inAnim = languageSwitcher.getInAnimation();
        if (inAnim != null) {
            // Delays each incoming caption's animation by a resource-defined number of
            // milliseconds.
            inAnim.setStartOffset(getResources().getInteger(R.integer.anim_rotating_strings_ms));
        }

        languageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // Called for each of the switcher's two child views; passing the parent with false
                // only supplies layout params.
                return LayoutInflater.from(languageSwitcher.getContext())
                        .inflate(R.layout.settings_language_body_template, languageSwitcher, false);
            }
        });

        if (rotatingTexts == null) {
            rotatingTexts =
                    StringFormatter.format(this, R.string.text_settings_switch_language);
        }

        // Sets the first caption without animation; later captions come from rotationTask through
        // setText, which animates.
        languageSwitcher.setCurrentText(rotatingTexts.next());

        unregisterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is built on first tap and reused afterwards. It is not cancelable, so
                // only its two buttons close it while the screen lasts.
                if (unregisterDialog == null) {
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogTheme);
                    final String title =
                            getString(R.string.text_settings_unregister_dialog_title);
                    final String body =
                            getString(R.string.text_settings_unregister_dialog_body);
                    final String ok =
                            getString(R.string.text_settings_unregister_dialog_button_ok);
                    final String cancel =
                            getString(R.string.text_settings_unregister_dialog_button_cancel);
                    final AlertDialog dialog =
                            builder.setTitle(title).setMessage(body).setCancelable(false).create();
                    // AlertDialog dismisses itself after either button's listener returns.
                    // Confirming queues the unregister job with no extra data, and an UNREG_FAILED
                    // event is handled in onEvent.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int which) {
                                    ClientNetworkJob.enqueue(
                                            "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG", null);
                                }
                            });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int which) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                    unregisterDialog = dialog;
                }

                final AlertDialog dialog = unregisterDialog;
                // The isShowing check keeps a quick second tap from showing the dialog again.
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

        //restore drawer state
        final boolean isDrawerEnabled =
                preferences.getBoolean(PREF_KEY_DRAWER, drawerEnabled);
        // The stored value wins; with nothing stored, the config default read earlier stays in
        // place.
        drawerSwitch.setChecked(isDrawerEnabled);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Guarded because EventBus throws if the same subscriber is registered twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Restarts the caption rotation that onStop cancelled.
        scheduleTextRotation();
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_PREFERENCES_IN));
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
        DialogHelper.getInstance(this);
        // Pairs with the detach calls in onPause and onDestroy.
        DialogHelper.attach(this);
    }

    @Override
    protected void onPause() {
        DialogHelper.getInstance(this);
        DialogHelper.detach(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Removing the pending callback stops the self-rescheduling chain, and clearing the field
        // makes onStart build a new task.
        if (rotationTask != null) {
            handler.removeCallbacks(rotationTask);
            rotationTask = null;
        }
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_PREFERENCES_OUT));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        DialogHelper.getInstance(this);
        DialogHelper.detach(this);
        if (unregisterDialog != null) {
            // Dismissed here so its window is not left attached after the activity is destroyed.
            unregisterDialog.dismiss();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ActionEvent event) {
        // Only UNREG_FAILED is acted on; every other action type falls through to the default.
        switch ((ActionEvent.ActionType) event.type) {
            case UNREG_FAILED: {
                if (unregisterSnackbar == null) {
                    unregisterSnackbar = createUnregisterSnackbar();
                }
                unregisterSnackbar = createUnregisterSnackbar();
                if (!unregisterSnackbar.isShown()) {
                    unregisterSnackbar.show();
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens a private file named after the package plus ".SettingsActivity" through the
     * application context, so a package a.b uses "a.b.SettingsActivity" whichever context is
     * passed.
     */
    private static SharedPreferences getPreferences(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences(
                applicationContext.getPackageName() + ".SettingsActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Long snackbar on the root layout. Its text is PacketManager's lastPackageName, and its
     * action, labelled like the dialog's OK button, queues the same unregister job again.
     */
    private Snackbar createUnregisterSnackbar() {
        final PacketManager packetManager = PacketManager.getInstance(this);
        String message = packetManager.lastPackageName;
        final Snackbar snackbar =
                Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(getString(R.string.text_settings_unregister_dialog_button_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG", null);
                    }
                });

        return snackbar;
    }

    /**
     * Posts rotationTask after 4500 ms (4 s plus 500 ms); the task shows the next caption and
     * calls back here, so it repeats until onStop removes it. With fewer than two captions nothing
     * is scheduled.
     */
    private void scheduleTextRotation() {
        final boolean shouldRotateText = rotatingTexts.items.length > 1;

        if (shouldRotateText) {
            if (rotationTask == null) {
                rotationTask = new Runnable() {
                    @Override
                    public void run() {
                        languageSwitcher.setText(rotatingTexts.next());
                        scheduleTextRotation();
                    }
                };
            }

            handler.postDelayed(rotationTask,
                    TimeUnit.SECONDS.toMillis(4) + TimeUnit.MILLISECONDS.toMillis(500));
        }
    }

    /**
     * Reads any boolean from the settings file. When the key is missing, the drawer key falls back
     * to the config default and every other key to true.
     */
    public static boolean getBooleanSetting(final Context context, final String key) {
        return getPreferences(context)
                .getBoolean(key, PREF_KEY_DRAWER.equals(key) ?
                        ConfigProvider.getInstance(context)
                                .getBoolean(R.bool.default_standalone_packet_drawer_setting)
                        :
                        true);
    }

    /**
     * Lets code outside this screen change the drawer flag with the row tap's effects: save,
     * analytics event, then broadcast; the on-screen switch is not touched.
     */
    public static void saveDrawerSetting(final Context context, final boolean value) {
        SharedPreferences preferences = getPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_DRAWER, value);
        editor.apply();
        EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(value ?
                InteractionModels.AnalyticsEvent.AnalyticsEventKind.SETTINGS_DRAWER_ENABLE :
                InteractionModels.AnalyticsEvent.AnalyticsEventKind.SETTINGS_DRAWER_DISABLE));
        broadcastDrawerState(value);
    }

    /**
     * Posts the flag as a BooleanFlag event for subscribers and runs the quick buy check at once
     * only when enabling.
     */
    private static void broadcastDrawerState(final boolean isDrawerEnabled) {
        EventBus.getDefault().post(new InteractionModels.BooleanFlag(isDrawerEnabled));

        if (isDrawerEnabled) {
            // If drawer got enabled, run quick buy check:
            QuickBuyCheckJob.runNow();
        }
    }
}
