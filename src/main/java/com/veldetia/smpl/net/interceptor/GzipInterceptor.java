package com.veldetia.smpl.net.interceptor;

import a.aa;
import a.ab;
import a.t;
import a.u;
import a.z;

import android.content.Context;

import b.k;
import b.n;

import java.io.IOException;

/**
 * Interceptor for adding gzip compression to log upload request body.
 */
public final class GzipInterceptor implements t {
    private static Context appContext;

    public GzipInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final ab a(t.a_2 chain) throws IOException {
        z originalRequest = chain.a();

        // Only log upload paths are compressed. The plain path check also matches any path that
        // merely contains these strings.
        if (originalRequest.a_5.a().getPath().contains("/logupload")
            || originalRequest.a_5.a().getPath().contains("/rlogupload")) {
            // New request with gzip body
            z signedRequest = originalRequest.a()
                    .a("Content-Encoding", "gzip")
                    .a(originalRequest.b, gzip(originalRequest.d_3))
                    .a();

            return chain.a(signedRequest);
        }

        return chain.a(originalRequest);
    }

    /**
     * Wraps the body so that it streams through gzip while keeping the original media type.
     */
    private static aa gzip(final aa body) {
        return new aa() {
            @Override
            public final u a() {
                return body.a();
            }

            @Override
            public final long b() {
                // The compressed size is not known in advance, so -1 makes the body be sent
                // without a fixed Content-Length.
                return -1; // Body length unknown.
            }

            @Override
            public final void a(b.d sink) throws IOException {
                b.d gzipSink = n.a(new k(sink));
                body.a(gzipSink);
                // Closing the sink writes the gzip trailer. Without it the server receives a
                // truncated stream.
                gzipSink.close();
            }
        };
    }
}
