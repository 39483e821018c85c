/*
 * Builds TLS trust from the certificates bundled in a raw resource, so connections that use the
 * results trust only those certificates. loadKeyStore reads them into a fresh keystore wrapped in
 * a TrustManagerFactory. createSocketFactory turns that into a TLS socket factory, and
 * createTrustManager extracts its X509 trust manager. Each method reloads the resource on every
 * call. Any failure is printed, posted on the EventBus as FailureInfo and returned as null, which
 * callers must handle.
 */
package com.veldetia.smpl.net;

import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.interaction.InteractionModels.FailureInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lk.digimore.fwd.smpl.R;

final class SslConfig {

    static SSLSocketFactory createSocketFactory(Context context) {
        SSLSocketFactory socketFactory = null;
        try {
            final TrustManagerFactory tmf = loadKeyStore(context);
            if (tmf != null) {
                // Create an SSLContext that uses our TrustManager
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and null randomness mean no client certificate and the default
                // SecureRandom.
                sslContext.init(null, tmf.getTrustManagers(), null);
                socketFactory = sslContext.getSocketFactory();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new FailureInfo(Thread.currentThread().getName(), ex));
        }

        return socketFactory;
    }

    static X509TrustManager createTrustManager(Context context) {
        try {
            final TrustManagerFactory tmf = loadKeyStore(context);
            if (tmf != null) {
                final TrustManager[] trustManagers = tmf.getTrustManagers();
                final boolean singleTrustManager = trustManagers.length == 1
                        && trustManagers[0] instanceof X509TrustManager;

                // Returns null unless the factory produced exactly one manager and it is an
                // X509TrustManager.
                return singleTrustManager ? (X509TrustManager) trustManagers[0] : null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new FailureInfo(Thread.currentThread().getName(), ex));
        }

        return null;
    }

    private static TrustManagerFactory loadKeyStore(Context context) {
        TrustManagerFactory tmf;
        final Resources resources = context.getApplicationContext().getResources();

        try {
            final InputStream caInput = new BufferedInputStream(resources.openRawResource(R.raw.ctrl));

            // Load keyStore
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty keystore to fill.
            keyStore.load(null, null);
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            int certIndex = 0;
            // Every certificate in the resource is added, under the aliases ca1, ca2 and so on in
            // file order.
            for (final Certificate cert : certFactory.generateCertificates(caInput)) {
                certIndex++;
                keyStore.setCertificateEntry("ca" + certIndex, cert);
            }
            caInput.close();

            // Create a TrustManager that trusts the CAs in our KeyStore
            final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new FailureInfo(Thread.currentThread().getName(), ex));
            tmf = null;
        }

        return tmf;
    }
}
