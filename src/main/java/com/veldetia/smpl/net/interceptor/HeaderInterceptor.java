/*
 * Adds a fixed set of headers to every outgoing request: a version value, the Android SDK level
 * and release name, the current UTC time, the account's unique id and the default locale.
 */
package com.veldetia.smpl.net.interceptor;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.Request;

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
public final class HeaderInterceptor implements Interceptor {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public HeaderInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        // New request with added headers
        Request.Builder signedRequest = originalRequest.newBuilder();
        // addHeader appends rather than replaces, so a header already on the request ends up with
        // a second value.
        signedRequest.addHeader("X-Smpl-Ver", "189");
        signedRequest.addHeader("X-Smpl-Osver", String.valueOf(Build.VERSION.SDK_INT));
        signedRequest.addHeader("X-Smpl-Osrel", Build.VERSION.RELEASE);
        // Joda's toString gives ISO-8601 text, in UTC here whatever the device time zone is.
        signedRequest.addHeader("X-Smpl-Time", new DateTime(new Date().getTime(), DateTimeZone.UTC).toString());
        signedRequest.addHeader("X-Smpl-Uniqueid", AccountManager.getInstance(appContext).uniqueId);
        signedRequest.addHeader("Accept-Language", Locale.getDefault().toString());

        return chain.proceed(signedRequest.build());
    }
}
