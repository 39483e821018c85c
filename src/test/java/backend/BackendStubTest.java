package backend;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;

public class BackendStubTest {
    private static final String MSISDN = "+94770000001";

    @Test
    public void registersInTwoPhasesOverPinnedTlsAndRefusesABadSignature() throws Exception {
        final BackendStub stub = BackendStub.start(0);
        try {
            final OkHttpClient client = trustingCtrl();
            final String api = "https://localhost:" + stub.port() + "/api/smpl/" + stub.productId() + "/";
            final RequestBody empty = RequestBody.create(MediaType.get("application/json"), "{}");

            final Request phaseOne = new Request.Builder().url(api + "register").header("X-Smpl-Msisdn", MSISDN)
                    .post(RequestBody.create(MediaType.get("application/json"), "{\"model\":\"test\"}")).build();
            assertEquals(200, client.newCall(phaseOne).execute().code());

            final Request phaseTwo = new Request.Builder().url(api + "register").header("X-Smpl-Msisdn", MSISDN)
                    .header("X-Smpl-Id", MSISDN).post(empty).build();
            final JsonObject regInfo = call(client, sign(phaseTwo, stub.codeFor(MSISDN).getBytes(StandardCharsets.UTF_8)), 200)
                    .getAsJsonObject("reginfo");
            assertEquals(88, regInfo.get("regkey").getAsString().length());

            final Request balance = new Request.Builder().url(api + "balance")
                    .header("X-Smpl-Id", regInfo.get("regid").getAsString()).header("X-Smpl-Time", "2030-01-01T00:00:00.000Z").build();
            assertEquals(0f, call(client, sign(balance, Base64.getDecoder().decode(regInfo.get("regkey").getAsString())), 200)
                    .get("balance").getAsFloat(), 0f);
            assertEquals("err_not_auth", call(client, sign(balance, new byte[] {1}), 400).get("code").getAsString());
        } finally {
            stub.stop();
        }
    }

    private static JsonObject call(OkHttpClient client, Request request, int status) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            assertEquals(status, response.code());
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Signs as the app's SignatureInterceptor does. */
    private static Request sign(Request request, byte[] key) throws Exception {
        final StringBuilder toSign = new StringBuilder(request.method()).append("\n")
                .append(request.url().encodedPath()).append("\n");
        final Map<String, String> headers = new TreeMap<>();
        for (String name : request.headers().names()) {
            if (name.startsWith("X-Smpl-")) {
                headers.put(name, request.header(name));
            }
        }
        headers.forEach((name, value) -> toSign.append(name).append(":").append(value).append("\n"));
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        final String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return request.newBuilder().header("Authorization", "SMPL " + signature).build();
    }

    /** A client that trusts only the CA in res/raw/ctrl, as the app's SslConfig sets up. */
    private static OkHttpClient trustingCtrl() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (InputStream in = new FileInputStream("src/main/res/raw/ctrl")) {
            keyStore.setCertificateEntry("ca1", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]).build();
    }
}
