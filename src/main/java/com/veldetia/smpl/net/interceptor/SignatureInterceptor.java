/*
 * Signs each request with HMAC-SHA256 using the registration key and adds X-Smpl-Id and
 * Authorization headers. The signed text holds the method, the URL path and every X-Smpl- header
 * on the request, sorted by name, each on its own line, so the server must build the same text to
 * check it. If the URL cannot be parsed, the request goes on unsigned.
 */
package com.veldetia.smpl.net.interceptor;

import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;

import android.util.Base64;

import com.veldetia.smpl.pojo.RegInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class for adding signed Authorization headers.
 */
public final class SignatureInterceptor implements Interceptor {
    private final RegInfo regInfo;

    public SignatureInterceptor(RegInfo regInfo) {
        this.regInfo = regInfo.copy();
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();

        URL url = null;
        try {
            url = new URL(originalRequest.url().url().toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return chain.proceed(originalRequest);
        }

        // X-Smpl-Id is added before the signature string is built, so it is signed too.
        Headers headers = originalRequest.headers().newBuilder()
                .add("X-Smpl-Id", regInfo.getRegid())
                .build();

        String hmacSha256Signature = "";

        try {
            String stringToSign = buildSignatureString(originalRequest.method(), url.getPath(), headers);

            // Create hmacSha256 signature
            String key = regInfo.getRegkey();
            // The stored registration key is Base64 text and is decoded to raw bytes for the HMAC
            // key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);

            hmacSha256Signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT ends its output with a newline, hence the trim. If signing failed, the
        // signature stays empty and the header value is "SMPL " alone.
        headers = headers.newBuilder()
                .add("Authorization", "SMPL " + hmacSha256Signature.trim())
                .build();

        // New request with X-Smpl-Id, Authorization headers
        Request signedRequest = originalRequest.newBuilder()
                .headers(headers)
                .build();

        return chain.proceed(signedRequest);
    }

    /**
     * Example: GET /api/x with X-Smpl-Id r1 and X-Smpl-Ver 189 yields
     * "GET\n/api/x\nX-Smpl-Id:r1\nX-Smpl-Ver:189\n". The query string is not part of getPath and
     * so is not signed.
     */
    private static String buildSignatureString(String httpMethod, String path, Headers headers) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(httpMethod).append("\n");
        stringBuilder.append(path).append("\n");

        for (Map.Entry<String, String> e : collectSmplHeaders(headers).entrySet()) {
            stringBuilder.append(e.getKey()).append(":").append(e.getValue()).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * The prefix match is case-sensitive, and TreeMap orders names in String order; if a name
     * appears twice, only its last value is kept and signed.
     */
    private static SortedMap<String, String> collectSmplHeaders(Headers headers) {
        SortedMap<String, String> map = new TreeMap<>();

        // Names and values are held in turn; size() is the header count (half that array).
        for (int i = 0; i < headers.size(); i++) {
            String headerName = headers.name(i);
            if (headerName.startsWith("X-Smpl-")) {
                map.put(headerName, headers.value(i));
            }
        }

        return map;
    }
}
