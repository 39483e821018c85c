/*
 * Compresses the request body with gzip, and sets Content-Encoding: gzip, for requests whose path
 * contains /logupload or /rlogupload. All other requests pass through untouched. Compression
 * happens while OkHttp writes the body, not up front.
 */
package com.veldetia.smpl.net.interceptor;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;

import android.content.Context;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import java.io.IOException;

/**
 * Interceptor for adding gzip compression to log upload request body.
 */
public final class GzipInterceptor implements Interceptor {
    private static Context appContext;

    public GzipInterceptor(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        if (originalRequest.url().url().getPath().contains("/logupload")
            || originalRequest.url().url().getPath().contains("/rlogupload")) {
            // New request with gzip body
            Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), gzip(originalRequest.body()))
                    .build();

            return chain.proceed(compressedRequest);
        }

        return chain.proceed(originalRequest);
    }

    private static RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public final MediaType contentType() {
                return body.contentType();
            }

            @Override
            public final long contentLength() {
                // The compressed size is known only after writing, so -1 tells OkHttp to send the
                // body without a Content-Length.
                return -1; // Body length unknown.
            }

            @Override
            public final void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink flushes the remaining compressed data and writes the gzip
                // trailer; without it the body would end truncated.
                gzipSink.close();
            }
        };
    }
}
