package com.veldetia.smpl.net.interceptor;

import a.ab;
import a.r;
import a.t;
import a.z;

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
public final class SignatureInterceptor implements t {
    private final RegInfo regInfo;

    public SignatureInterceptor(RegInfo regInfo) {
        // A copy is kept so later changes to the caller's RegInfo do not alter the id or key used
        // by this interceptor.
        this.regInfo = regInfo.copy();
    }

    @Override
    public final ab a(t.a_2 chain) throws IOException {
        z originalRequest = chain.a();

        URL url = null;
        // If the URL cannot be parsed, the request is forwarded unsigned rather than failed.
        try {
            url = new URL(originalRequest.a_5.a().toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return chain.a(originalRequest);
        }

        // X-Smpl-Id is added before signing so that it is covered by the signature, together with
        // the other X-Smpl- headers.
        r headers = originalRequest.c.a()
                .a("X-Smpl-Id", regInfo.getRegid())
                .a();

        // If signing fails, the request is still sent, with the header value "SMPL " followed by
        // an empty signature.
        String hmacSha256Signature = "";

        try {
            String stringToSign = buildSignatureString(originalRequest.b, url.getPath(), headers);

            // Create hmacSha256 signature
            String key = regInfo.getRegkey();
            SecretKeySpec secretKeySpec = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);

            // Base64.DEFAULT appends a newline, which trim() removes below.
            hmacSha256Signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        headers = headers.a()
                .a("Authorization", "SMPL " + hmacSha256Signature.trim())
                .a();

        // New request with X-Smpl-Id, Authorization headers
        z signedRequest = originalRequest.a()
                .a(headers)
                .a();

        return chain.a(signedRequest);
    }

    /**
     * The string to sign is the method, the path, then each X-Smpl- header as name:value, one per
     * line, each ending in "\n", for example "GET\n/p\nX-Smpl-Id:7\n". The server has to rebuild
     * exactly these bytes.
     */
    private static String buildSignatureString(String httpMethod, String path, r headers) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(httpMethod).append("\n");
        stringBuilder.append(path).append("\n");

        for (Map.Entry<String, String> e : collectSmplHeaders(headers).entrySet()) {
            stringBuilder.append(e.getKey()).append(":").append(e.getValue()).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * TreeMap orders the names case-sensitively. The prefix match is also case-sensitive, and a
     * repeated name keeps only its last value.
     */
    private static SortedMap<String, String> collectSmplHeaders(r headers) {
        SortedMap<String, String> map = new TreeMap<>();

        // The header array holds names and values in turn, so half its length is the header count.
        for (int i = 0; i < headers.a_5.length / 2; i++) {
            String headerName = headers.a(i);
            if (headerName.startsWith("X-Smpl-")) {
                map.put(headerName, headers.b(i));
            }
        }

        return map;
    }
}
