package com.veldetia.smpl.net;

import android.content.Context;

import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.net.interceptor.ErrorInterceptor;
import com.veldetia.smpl.net.interceptor.GzipInterceptor;
import com.veldetia.smpl.net.interceptor.HeaderInterceptor;
import com.veldetia.smpl.net.interceptor.ServerTimeInterceptor;
import com.veldetia.smpl.net.interceptor.SignatureInterceptor;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.pojo.RegInfo;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import lk.digimore.fwd.smpl.R;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the RequestAPI for the backend at api_base: OkHttp with the header, signature, gzip,
 * server time and error interceptors, trusting the pinned certificates of SslConfig once it loads them.
 * The client of the stored registration is kept until reset().
 */
public final class ApiClient {

    private static volatile RequestAPI api;

    /**
     * The API signed with the stored registration info, or unsigned while not registered.
     */
    public static RequestAPI getApi(Context context) {
        if (api == null) {
            synchronized (ApiClient.class) {
                if (api == null) {
                    api = create(context, AccountManager.getInstance(context).getRegInfo());
                }
            }
        }
        return api;
    }

    /**
     * A new API whose calls are signed with the given registration info (unsigned for null).
     */
    public static RequestAPI create(Context context, RegInfo regInfo) {
        final Context appContext = context.getApplicationContext();

        final OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Headers come first, so the signature covers the X-Smpl- headers they add.
        client.addInterceptor(new HeaderInterceptor(appContext));
        if (regInfo != null) {
            client.addInterceptor(new SignatureInterceptor(regInfo));
        }
        client.addInterceptor(new GzipInterceptor(appContext));
        client.addInterceptor(new ServerTimeInterceptor(appContext));
        client.addInterceptor(new ErrorInterceptor(appContext));

        final SSLSocketFactory socketFactory = SslConfig.createSocketFactory(appContext);
        final X509TrustManager trustManager = SslConfig.createTrustManager(appContext);
        if (socketFactory != null && trustManager != null) {
            client.sslSocketFactory(socketFactory, trustManager);
        }

        return new Retrofit.Builder()
                .baseUrl(appContext.getString(R.string.api_base))
                .client(client.build())
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RequestAPI.class);
    }

    /**
     * Drops the kept client, so the next call is built with the registration info then stored.
     */
    public static void reset() {
        api = null;
    }
}
