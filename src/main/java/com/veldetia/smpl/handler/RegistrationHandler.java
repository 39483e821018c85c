/*
 * Persists a registration result and tells the rest of the app that registration is finished.
 * register takes the RegInfo from a RegistrationArgs and clears the RegistrationManager flag. It
 * stores the info as JSON in AccountManager's preferences under "regInfo", posts a SIM_CHECK
 * action on the default EventBus and records the share code. It then reports COMPLETE to the
 * NetworkManager, with the caller's key and value passed back unchanged.
 */
package com.veldetia.smpl.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.net.NetworkManager;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.registration.RegistrationManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles registration operation.
 */
public final class RegistrationHandler {
    public final Context context;

    public RegistrationHandler(Context context) {
        // Holding the application context rather than the caller's context means the handler does
        // not keep a short-lived Activity alive.
        this.context = context.getApplicationContext();
    }

    public final void register(RegistrationArgs regArgs, NetworkManager callback) {
        final RegInfo regInfo = regArgs.regInfo;
        // The flag is cleared first, so it is already false by the time the SIM_CHECK event is
        // posted and the callback runs.
        RegistrationManager.getInstance(context).registrationFlag = false;

        // store the registration info as JSON
        final AccountManager accountManager = AccountManager.getInstance(context);
        SharedPreferences.Editor editor = accountManager.prefs.edit();
        editor.putString("regInfo", accountManager.gson.toJson(regInfo));
        // apply updates the in-memory preferences at once but writes to disk in the background, so
        // the JSON may not be on disk yet when the event and callback below fire.
        editor.apply();

        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.SIM_CHECK));
        AccountManager.getInstance(context).setShareCode(regInfo.getSharecode());

        // The status is always COMPLETE here, and key and value are echoed from the arguments.
        callback.onRegisterPhaseTwo(new RegistrationResult(RegistrationResult.ResultStatus.COMPLETE, regArgs.key, regArgs.value));
    }

    public static final class RegistrationResult {
        public final ResultStatus status;
        public final String key;
        public final Object value;

        private RegistrationResult(ResultStatus status, String key, Object value) {
            this.status = status;
            this.key = key;
            this.value = value;
        }

        public enum ResultStatus {
            COMPLETE,
            ERROR
        }
    }

    public static final class RegistrationEvent {
        public final RegInfo regInfo;
        public final String key;
        public final Object value;

        public RegistrationEvent(RegInfo regInfo, String key, Object value) {
            this.regInfo = regInfo;
            this.key = key;
            this.value = value;
        }
    }

    /**
     * As a non-static inner class, a RegistrationArgs can only be built through an existing
     * handler, as in handler.new RegistrationArgs(info, key, value). Its package-private fields
     * are read by register.
     */
    public final class RegistrationArgs {
        final RegInfo regInfo;
        final String key;
        final Object value;

        public RegistrationArgs(RegInfo info, String key, Object value) {
            this.regInfo = info;
            this.key = key;
            this.value = value;
        }
    }
}
