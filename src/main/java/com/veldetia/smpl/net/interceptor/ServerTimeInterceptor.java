package com.veldetia.smpl.net.interceptor;

import a.ab;
import a.t;
import a.z;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.interaction.PacketManager;

import java.io.IOException;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Interceptor for getting server time from response headers and saving.
 */
public final class ServerTimeInterceptor implements t {
    /**
     * Only the application context is stored, so holding it in a static field does not keep an
     * Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public ServerTimeInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final ab a(t.a_2 chain) throws IOException {
        z originalRequest = chain.a();
        ab response = chain.a(originalRequest);

        // Only purchase responses update the clock offset.
        if (originalRequest.a_5.a().getPath().contains("/purchase/")) {
            String serverDateUnparsed = response.f.a("Date");
            Date serverDate = serverDateUnparsed != null ? a.a.c.d.a(serverDateUnparsed) : null;

            if (serverDate != null) {
                long requestSentTime = response.k;
                long responseReceivedTime = response.l;

                // Half the round trip is taken as the one-way delay. For example, sent at 1000 and
                // received at 1400 gives 200, so the server time is Date + 200, and the offset is
                // that value minus 1400.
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
