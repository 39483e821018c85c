/*
 * For requests whose path contains /purchase/, estimates how far the server clock is ahead of the
 * device clock from the response Date header. The offset and the one-way latency are stored on the
 * PacketManager singleton. Other responses are returned as they are.
 */
package com.veldetia.smpl.net.interceptor;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.Request;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.interaction.PacketManager;

import java.io.IOException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Interceptor for getting server time from response headers and saving.
 */
public final class ServerTimeInterceptor implements Interceptor {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public ServerTimeInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response = chain.proceed(originalRequest);

        if (originalRequest.url().url().getPath().contains("/purchase/")) {
            String serverDateUnparsed = response.headers().get("Date");
            // HttpDate.parse returns null for text it cannot parse, so a missing or malformed Date
            // header leaves the stored values unchanged.
            Date serverDate = serverDateUnparsed != null ? okhttp3.internal.http.HttpDate.parse(serverDateUnparsed) : null;

            if (serverDate != null) {
                long requestSentTime = response.sentRequestAtMillis();
                long responseReceivedTime = response.receivedResponseAtMillis();

                // Half the round trip is taken as the one-way delay. Example: sent at 1000,
                // received at 1400, Date 5000 gives latency 200, server time 5200 and offset 3800.
                long latency = (responseReceivedTime - requestSentTime) / 2;
                long serverTime = new DateTime(serverDate).getMillis() + latency;

                long timeOffset = serverTime - responseReceivedTime;

                PacketManager.getInstance(appContext).timeOffset = timeOffset;
                PacketManager.getInstance(appContext).pausedTime = latency;
            }
        }

        return response;
    }
}
