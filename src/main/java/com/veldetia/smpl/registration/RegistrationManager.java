package com.veldetia.smpl.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the state of the registration flow (number input, code input, outro) and starts its
 * second phase; the first phase is queued by InputNumberActivity.
 */
public final class RegistrationManager {

    @SuppressLint("StaticFieldLeak")
    private static volatile RegistrationManager instance;

    public final Context appContext;
    /** True from the number input until the flow is completed or interrupted. */
    public volatile boolean registrationActive;
    /** True while a phase-two request is on its way; RegistrationHandler clears it on success. */
    public volatile boolean registrationFlag;
    /** The referrer (share) code the app was installed with, sent along with phase two. */
    public volatile String referrerCode = "";

    public static RegistrationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RegistrationManager.class) {
                if (instance == null) {
                    instance = new RegistrationManager(context);
                }
            }
        }
        return instance;
    }

    private RegistrationManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Queues phase two with the one-time code, entered or read from the SMS.
     */
    public final void startPhaseTwo(String code) {
        RegistrationStore.getInstance(appContext).setCode(code);
        // the code screen fills its fields with a code it did not enter itself (one from the SMS)
        EventBus.getDefault().post(new InteractionModels.LabelPair(code, AccountManager.getInstance(appContext).phoneNumber));
        ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_TWO", null);
    }

    public final void interrupt() {
        registrationActive = false;
        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.REGISTRATION_FLOW_INTERRUPTED));
    }

    public final void complete() {
        registrationActive = false;
        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.REGISTRATION_FLOW_COMPLETED));
    }

    /**
     * The extras of a received SMS broadcast, handed on for the registration code.
     */
    public static final class RegistrationDataEvent {
        public final Bundle extras;

        public RegistrationDataEvent(Bundle extras) {
            this.extras = extras;
        }
    }
}
