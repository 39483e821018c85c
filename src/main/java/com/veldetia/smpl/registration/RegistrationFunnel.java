package com.veldetia.smpl.registration;

import android.content.Context;

import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.Report;
import com.veldetia.smpl.storage.PrefsStorage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registration flow logger: records each step of the registration funnel once per install, from
 * the events the screens post (FunnelEvent, Analytics.AnalyticsEvent) or hand over directly, as a
 * report sent by the network job.
 */
public final class RegistrationFunnel {

    private static volatile RegistrationFunnel instance;

    public final Context context;

    private RegistrationFunnel(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RegistrationFunnel getInstance(Context context) {
        RegistrationFunnel localInstance = instance;
        if (localInstance == null) {
            synchronized (RegistrationFunnel.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RegistrationFunnel(context);
                }
            }
        }
        return localInstance;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(FunnelEvent event) {
        recordEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(Analytics.AnalyticsEvent event) {
        record(event.type.name());
    }

    public void recordEvent(FunnelEvent event) {
        record(event.type.name());
    }

    /**
     * A step already recorded is skipped, so screens shown again (the main screen on every start)
     * are counted once.
     */
    private synchronized void record(String step) {
        final String key = "com.veldetia.smpl.registration.RegistrationFunnel." + step;
        final PrefsStorage prefs = PrefsStorage.getInstance(context);
        if (!(Boolean) prefs.getValue(PrefsStorage.ValueType.BOOLEAN, key)) {
            prefs.putValue(PrefsStorage.ValueType.BOOLEAN, key, true);
            ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SEND_REPORT",
                    new Report(step, null, null, System.currentTimeMillis()));
        }
    }

    public static final class FunnelEvent {

        public enum ScreenType {
            SMS_CODE_SCREEN,
            SMS_RECEIVED,
            SMS_CODE_FILLED_AUTOMATIC,
            SMS_CODE_FILLED_MANUAL,
            SMS_TIMEOUT,
            EXTRA_INFO_SCREEN,
            EXTRA_INFO_CHECK,
            MAIN_APP_SCREEN
        }

        public final ScreenType type;

        public FunnelEvent(ScreenType type) {
            this.type = type;
        }
    }
}
