package com.veldetia.smpl.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the registration in progress: the one-time code that phase two is sent with, so a queued
 * phase-two job still finds it after the process was restarted.
 */
public final class RegistrationStore {

    private static final String CODE_KEY = "com.veldetia.smpl.registration.RegistrationStore.CODE_KEY";

    @SuppressLint("StaticFieldLeak")
    private static volatile RegistrationStore instance;
    private final SharedPreferences prefs;

    public static RegistrationStore getInstance(Context context) {
        if (instance == null) {
            synchronized (RegistrationStore.class) {
                if (instance == null) {
                    instance = new RegistrationStore(context);
                }
            }
        }
        return instance;
    }

    private RegistrationStore(Context context) {
        final Context appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(appContext.getPackageName() + ".Registration", Context.MODE_PRIVATE);
    }

    public final String getCode() {
        return prefs.getString(CODE_KEY, null);
    }

    public final void setCode(String code) {
        prefs.edit().putString(CODE_KEY, code).apply();
    }

    public final void clear() {
        prefs.edit().clear().apply();
    }
}
