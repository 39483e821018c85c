package com.veldetia.smpl.net.interceptor;

import a.ab;
import a.t;
import a.z;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.veldetia.smpl.interaction.AccountManager;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Interceptor for adding public headers.
 */
public final class HeaderInterceptor implements t {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public HeaderInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final ab a(t.a_2 chain) throws IOException {
        z originalRequest = chain.a();

        originalRequest.toString();

        // New request with added headers
        z.a_2 signedRequest = originalRequest.a();
        // These headers start with X-Smpl-, so SignatureInterceptor signs them only if this
        // interceptor runs before it.
        signedRequest.b("X-Smpl-Ver", "189");
        signedRequest.b("X-Smpl-Osver", String.valueOf(Build.VERSION.SDK_INT));
        signedRequest.b("X-Smpl-Osrel", Build.VERSION.RELEASE);
        // The timestamp is an ISO-8601 string in UTC, taken from the device clock.
        signedRequest.b("X-Smpl-Time", new DateTime(new Date().getTime(), DateTimeZone.UTC).toString());
        signedRequest.b("X-Smpl-Uniqueid", AccountManager.getInstance(appContext).uniqueId);
        signedRequest.b("Accept-Language", Locale.getDefault().toString());

        return chain.a(signedRequest.a());
    }
}
