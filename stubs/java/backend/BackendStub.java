/*
 * Stand-in (test and local runs only) for the operator's REST backend, the server behind
 * net/restapi/RequestAPI, which can't be had. It serves every RequestAPI endpoint under
 * /api/smpl/{productId}/ over TLS on loopback, with its state in memory:
 * - registration phase one records the number and issues a one-time code (printed to the log);
 *   phase two checks it (the request is signed with the code as key) and answers the reg info;
 * - every other call, except the pre-registration events and log uploads, must carry the HMAC
 *   "SMPL <signature>" Authorization that SignatureInterceptor makes with the reg key issued;
 * - sync serves the packet catalogue of stubs/catalogue.json (SyncInfo JSON) with the account's
 *   active packets and balance; purchases are checked against that balance;
 * - stubs/accounts.json names the numbers whose reg info has a flag set, the numbers phase one
 *   refuses (err_not_whitelisted) and the lowest client version served (err_old_client below it).
 * Billing answers unpaid: a new account has no balance and top-up codes are refused; only a
 * test's own call of credit(...) on this object, which no endpoint reaches, credits an account.
 * The key store stubs/backend-stub.p12 holds a test-only key and certificate for localhost and
 * 127.0.0.1, signed by the CA in src/main/res/raw/ctrl, the certificate the client pins.
 * Port and product id are read from src/main/res/values/network.xml (api_base, api_product_id);
 * paths are relative to the project folder, the working directory of main and of the tests.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStub {
    static final String SETTINGS  = "src/main/res/values/network.xml";
    static final String CATALOGUE = "stubs/catalogue.json";
    /** Numbers per registration flag, numbers refused at phase one, lowest client version served. */
    static final String NUMBERS   = "stubs/accounts.json";
    static final String KEY_STORE = "stubs/backend-stub.p12";
    /** Password of the test-only key store; it guards nothing. */
    static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();

    /** Hash of the terms and conditions in force, answered by /tchash. */
    static final String TC_HASH = "tc-1";
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    /** Packets an account may have running and queued at once. */
    static final int MAX_ACTIVE_PACKETS = 3;

    private static final String SHARE_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final String productId;
    private final JsonObject catalogue;
    private final JsonObject numbers;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> registered = new HashMap<>();
    private final Map<String, PendingRegistration> pending = new HashMap<>();

    private static final class PendingRegistration {
        final String code;
        final long issued;
        final JsonObject deviceInfo;

        PendingRegistration(String code, long issued, JsonObject deviceInfo) {
            this.code = code;
            this.issued = issued;
            this.deviceInfo = deviceInfo;
        }
    }

    /** An answer of HTTP 400 with the JSON error body the client's ErrorInterceptor reads. */
    private static final class Refusal extends Exception {
        final JsonObject body = new JsonObject();

        Refusal(String code) {
            super(code);
            body.addProperty("code", code);
        }
    }

    private BackendStub(int port, String productId) throws IOException, GeneralSecurityException {
        this.productId = productId;
        this.catalogue = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8)).getAsJsonObject();
        this.numbers = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(NUMBERS)), StandardCharsets.UTF_8)).getAsJsonObject();

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
    }

    /** Starts the stand-in on the port of api_base (network.xml). */
    public static BackendStub start() throws IOException, GeneralSecurityException {
        return start(URI.create(setting("api_base")).getPort());
    }

    /** Starts the stand-in on the given loopback port; 0 takes a free one (see port()). */
    public static BackendStub start(int port) throws IOException, GeneralSecurityException {
        final BackendStub stub = new BackendStub(port, setting("api_product_id"));
        stub.server.start();
        stub.log("listening on https://localhost:" + stub.port() + "/api/smpl/" + stub.productId + "/");
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String productId() {
        return productId;
    }

    /** For tests only (no endpoint reaches it): the one-time code last issued to a number. */
    public synchronized String codeFor(String msisdn) {
        final PendingRegistration registration = pending.get(msisdn);
        return registration == null ? null : registration.code;
    }

    /** For tests only (no endpoint reaches it): credits the account of a number. */
    public synchronized void credit(String msisdn, float amount) {
        account(msisdn).balance += amount;
        log("credited " + amount + " to " + msisdn);
    }

    /** For tests only (no endpoint reaches it): the terms hash the account of a number accepted. */
    public synchronized String acceptedTermsFor(String msisdn) {
        return account(msisdn).tcHash;
    }

    public static void main(String[] args) throws Exception {
        final BackendStub stub = (args.length > 0) ? start(Integer.parseInt(args[0])) : start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
    }

    private static String setting(String name) throws IOException {
        final String xml = new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8);
        final Matcher matcher = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]*)<").matcher(xml);
        if (!matcher.find()) {
            throw new IOException("no " + name + " in " + SETTINGS);
        }
        return matcher.group(1).trim();
    }

    private void log(String message) {
        System.out.println("[backend-stub] " + message);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            synchronized (this) {
                answer = route(exchange);
            }
            if (answer == null) {
                status = 404;
                answer = new Refusal("err_invalid_params").body;
            }
        } catch (Refusal refusal) {
            status = 400;
            answer = refusal.body;
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " refused: " + refusal.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 500;
            answer = new Refusal("err_internal_server").body;
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " failed: " + e);
        }

        final byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Returns the JSON answer, or null for a path that is no endpoint. */
    private JsonElement route(HttpExchange exchange) throws Refusal, IOException {
        // "", "api", "smpl", productId, endpoint[, path value]
        final String[] segments = exchange.getRequestURI().getPath().split("/");
        if (segments.length < 5 || segments.length > 6 || !"api".equals(segments[1]) || !"smpl".equals(segments[2])) {
            return null;
        }
        if (!productId.equals(segments[3])) {
            throw new Refusal("err_invalid_product");
        }
        // the app's version (X-Smpl-Ver) on every call
        final String version = header(exchange, "X-Smpl-Ver");
        if (version != null && Integer.parseInt(version) < numbers.get("lowestclientversion").getAsInt()) {
            throw new Refusal("err_old_client");
        }
        final String call = exchange.getRequestMethod() + " " + segments[4];
        final String value = (segments.length == 6) ? segments[5] : null;
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        final byte[] body = body(exchange);

        // Calls made before registration: not signed.
        switch (call) {
            case "POST register":
                return register(exchange, json(body), query.get("referrercode"));
            case "POST revent":
                log("pre-registration events: " + events(json(body)));
                return new JsonObject();
            case "POST rlogupload":
                log("pre-registration log upload: " + body.length + " bytes");
                return new JsonObject();
        }

        final Account account = authenticate(exchange);
        switch (call) {
            case "GET sync":
                return sync(account, "true".equals(query.get("fullsync")), query.get("version"), query.get("hash"));
            case "POST purchase":
                return purchase(account, required(value), json(body));
            case "GET balance":
                return balance(account);
            case "GET history":
                final JsonObject history = new JsonObject();
                history.add("list", array(account.history));
                return history;
            case "POST topup":
                // Unpaid: no top-up code is ever good.
                log("top-up code " + required(value) + " of " + account.msisdn + " refused");
                throw new Refusal("err_invalid_params");
            case "GET sharecode":
                final JsonObject shareCode = new JsonObject();
                shareCode.addProperty("sharecode", account.shareCode);
                return shareCode;
            case "POST referrer":
                redeem(account, required(value));
                return new JsonObject();
            case "POST poke":
                return poke(account, required(value));
            case "GET tchash":
                final JsonObject tcHash = new JsonObject();
                tcHash.addProperty("tchash", TC_HASH);
                return tcHash;
            case "POST tc":
                if (!TC_HASH.equals(required(value))) {
                    throw new Refusal("err_invalid_params");
                }
                account.tcHash = value;
                return new JsonObject();
            case "POST deviceinfo":
                account.deviceInfo = json(body);
                return new JsonObject();
            case "POST event":
                account.events += events(json(body));
                return new JsonObject();
            case "POST logupload":
                account.logBytes += body.length;
                log("log upload of " + account.msisdn + ": " + body.length + " bytes");
                return new JsonObject();
            case "DELETE unregister":
                registered.remove(account.regId);
                account.regId = null;
                account.regKey = null;
                log(account.msisdn + " unregistered");
                return new JsonObject();
            case "GET reset":
                account.activePackets.clear();
                if (!"true".equals(query.get("skiptrial"))) {
                    account.trialUsed = false;
                }
                return new JsonObject();
            default:
                return null;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                final String name = (eq < 0) ? pair : pair.substring(0, eq);
                final String value = (eq < 0) ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** The request body; log uploads come gzipped (GzipInterceptor). */
    private static byte[] body(HttpExchange exchange) throws IOException {
        final byte[] raw = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    private static JsonObject json(byte[] body) throws Refusal {
        try {
            final JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Refusal("err_invalid_params");
        }
    }

    private static String required(String value) throws Refusal {
        if (value == null || value.isEmpty()) {
            throw new Refusal("err_invalid_params");
        }
        return value;
    }

    private static String header(HttpExchange exchange, String name) {
        final List<String> values = exchange.getRequestHeaders().get(name);
        return (values == null || values.isEmpty()) ? null : values.get(values.size() - 1);
    }

    // ---- signature ----

    private Account authenticate(HttpExchange exchange) throws Refusal {
        final String regId = header(exchange, "X-Smpl-Id");
        if (regId == null) {
            throw new Refusal("err_not_auth");
        }
        final Account account = registered.get(regId);
        if (account == null) {
            throw new Refusal("err_unregistered");
        }
        if (!signedWith(exchange, Base64.getMimeDecoder().decode(account.regKey))) {
            throw new Refusal("err_not_auth");
        }
        return account;
    }

    /**
     * Recomputes SignatureInterceptor's signature: HMAC-SHA256 over the method, the path and each
     * X-Smpl- header as name:value, sorted by name, every one ending in "\n"; Base64, after
     * "SMPL " in Authorization.
     */
    private static boolean signedWith(HttpExchange exchange, byte[] key) {
        final String authorization = header(exchange, "Authorization");
        if (authorization == null || !authorization.startsWith("SMPL ")) {
            return false;
        }

        final SortedMap<String, String> smplHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            // The server sees the names as "X-smpl-id"; the client signed them as it sent them,
            // "X-Smpl-Id", the form every X-Smpl- header of the client has.
            final String name = entry.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-smpl-") && name.length() > 7 && !entry.getValue().isEmpty()) {
                smplHeaders.put("X-Smpl-" + Character.toUpperCase(name.charAt(7)) + name.substring(8),
                        entry.getValue().get(entry.getValue().size() - 1));
            }
        }
        final StringBuilder toSign = new StringBuilder()
                .append(exchange.getRequestMethod()).append("\n")
                .append(exchange.getRequestURI().getRawPath()).append("\n");
        for (Map.Entry<String, String> entry : smplHeaders.entrySet()) {
            toSign.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }

        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            final String expected = Base64.getEncoder().encodeToString(
                    mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    authorization.substring(5).trim().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    // ---- registration ----

    private Account account(String msisdn) {
        return accounts.computeIfAbsent(msisdn, Account::new);
    }

    /**
     * Phase one carries the device info; phase two an empty object, signed with the one-time code
     * (its UTF-8 bytes are the HMAC key).
     */
    private JsonElement register(HttpExchange exchange, JsonObject body, String referrerCode) throws Refusal {
        final String msisdn = header(exchange, "X-Smpl-Msisdn");
        if (msisdn == null || msisdn.isEmpty()) {
            throw new Refusal("err_invalid_params");
        }

        if (body.size() > 0) {
            if (listed("notwhitelisted", msisdn)) {
                throw new Refusal("err_not_whitelisted");
            }
            final String code = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
            pending.put(msisdn, new PendingRegistration(code, System.currentTimeMillis(), body));
            log("one-time code for " + msisdn + ": " + code);
            return new JsonObject();
        }

        final PendingRegistration registration = pending.get(msisdn);
        if (registration == null || !signedWith(exchange, registration.code.getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal("err_invalid_reg_key");
        }
        pending.remove(msisdn);
        if (System.currentTimeMillis() - registration.issued > CODE_LIFETIME_MS) {
            throw new Refusal("err_reg_key_expired");
        }

        final Account account = account(msisdn);
        if (account.regId != null) {
            registered.remove(account.regId);
        }
        // 24 and 88 characters: the lengths RegInfo takes as not encrypted.
        account.regId = hex(randomBytes(12));
        account.regKey = Base64.getEncoder().encodeToString(randomBytes(64));
        account.deviceInfo = registration.deviceInfo;
        while (account.shareCode == null || shareCodeOwner(account.shareCode) != account) {
            final StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(SHARE_CODE_CHARS.charAt(random.nextInt(SHARE_CODE_CHARS.length())));
            }
            if (shareCodeOwner(code.toString()) == null) {
                account.shareCode = code.toString();
            }
        }
        registered.put(account.regId, account);
        log(msisdn + " registered as " + account.regId);

        if (referrerCode != null && !referrerCode.isEmpty()) {
            try {
                redeem(account, referrerCode);
            } catch (Refusal refusal) {
                log("referrer code " + referrerCode + " of " + msisdn + " refused: " + refusal.getMessage());
            }
        }

        final JsonObject regInfo = new JsonObject();
        regInfo.addProperty("regid", account.regId);
        regInfo.addProperty("regkey", account.regKey);
        regInfo.addProperty("sharecode", account.shareCode);
        regInfo.addProperty("isfwd", listed("isfwd", msisdn));
        regInfo.addProperty("ispostpaid", listed("ispostpaid", msisdn));
        regInfo.addProperty("restrictclient", listed("restrictclient", msisdn));
        regInfo.addProperty("tchash", account.tcHash);
        regInfo.addProperty("unqualified", listed("unqualified", msisdn));

        final JsonObject answer = new JsonObject();
        answer.add("reginfo", regInfo);
        answer.add("syncinfo", sync(account, true, null, null));
        return answer;
    }

    /** Whether the number is in the list of that name in accounts.json. */
    private boolean listed(String list, String msisdn) {
        return numbers.getAsJsonArray(list).contains(new JsonPrimitive(msisdn));
    }

    private byte[] randomBytes(int count) {
        final byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        final StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", b));
        }
        return result.toString();
    }

    private Account shareCodeOwner(String shareCode) {
        for (Account account : accounts.values()) {
            if (shareCode.equals(account.shareCode)) {
                return account;
            }
        }
        return null;
    }

    /**
     * A new account may redeem one other account's share code, once. It is recorded; it credits
     * nothing (the stand-in answers unpaid).
     */
    private void redeem(Account account, String shareCode) throws Refusal {
        final Account owner = shareCodeOwner(shareCode);
        if (owner == null || owner == account || account.referrer != null) {
            throw new Refusal("err_invalid_params");
        }
        account.referrer = shareCode;
        log(account.msisdn + " redeemed the share code of " + owner.msisdn);
    }

    // ---- packets ----

    private static boolean isTrial(JsonObject packet) {
        if (packet.has("availability")) {
            for (JsonElement item : packet.getAsJsonArray("availability")) {
                final JsonObject availability = item.getAsJsonObject();
                if ("Trial".equals(availability.get("name").getAsString())
                        && availability.has("boolValue") && availability.get("boolValue").getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Instant end(JsonObject activePacket) {
        return Instant.parse(activePacket.get("activation").getAsString())
                .plus(Duration.parse(activePacket.get("duration").getAsString()));
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /**
     * The SyncInfo of an account. The client config and properties are left out when the client
     * already holds their version and hash, unless a full sync is asked for.
     */
    private JsonObject sync(Account account, boolean full, String version, String hash) {
        final JsonObject syncInfo = catalogue.deepCopy();

        final JsonArray packets = new JsonArray();
        for (JsonElement element : syncInfo.getAsJsonArray("packets")) {
            final JsonObject packet = element.getAsJsonObject();
            if (isTrial(packet) && account.trialUsed) {
                continue;
            }
            packets.add(packet);
        }
        syncInfo.add("packets", packets);

        final Iterator<JsonElement> pokes = syncInfo.getAsJsonArray("pokes").iterator();
        while (pokes.hasNext()) {
            if (account.pokesDone.contains(pokes.next().getAsJsonObject().get("id").getAsString())) {
                pokes.remove();
            }
        }

        final Instant now = Instant.now();
        account.activePackets.removeIf(activePacket -> !end(activePacket).isAfter(now));
        syncInfo.add("activepackets", array(account.activePackets));

        final JsonObject clientConfig = syncInfo.getAsJsonObject("clientConfig");
        if (!full && clientConfig != null && clientConfig.get("version").getAsString().equals(version)) {
            syncInfo.remove("clientConfig");
        }
        final JsonObject clientProperties = syncInfo.getAsJsonObject("clientProperties");
        if (!full && clientProperties != null && clientProperties.get("hash").getAsString().equals(hash)) {
            syncInfo.remove("clientProperties");
        }

        syncInfo.addProperty("balance", account.balance);
        syncInfo.addProperty("time_stamp", now());
        return syncInfo;
    }

    private JsonObject balance(Account account) {
        final JsonObject balance = new JsonObject();
        balance.addProperty("balance", account.balance);
        balance.addProperty("time_stamp", now());
        return balance;
    }

    /**
     * The packet's cost must be within the balance, which it lowers (the trial costs nothing and
     * is sold once). The packet runs after those already bought, and goes into the
     * history. The answer is the account's SyncInfo.
     */
    private JsonObject purchase(Account account, String packetId, JsonObject metaInfo) throws Refusal {
        JsonObject packet = null;
        for (JsonElement element : catalogue.getAsJsonArray("packets")) {
            if (packetId.equals(element.getAsJsonObject().get("id").getAsString())) {
                packet = element.getAsJsonObject();
            }
        }
        if (packet == null) {
            throw new Refusal("err_packet_deleted");
        }
        final boolean trial = isTrial(packet);
        if (trial && account.trialUsed) {
            throw new Refusal("err_packet_not_available");
        }
        final Instant now = Instant.now();
        account.activePackets.removeIf(activePacket -> !end(activePacket).isAfter(now));
        if (account.activePackets.size() >= MAX_ACTIVE_PACKETS) {
            throw new Refusal("err_too_many_purchases");
        }

        final float cost = packet.get("cost").getAsFloat();
        if (cost > account.balance) {
            final Refusal refusal = new Refusal("err_not_balance");
            refusal.body.addProperty("balance", account.balance);
            throw refusal;
        }
        account.balance -= cost;
        account.trialUsed |= trial;

        final JsonObject activePacket = packet.deepCopy();
        activePacket.remove("id");
        activePacket.remove("created");
        final Instant start = account.activePackets.isEmpty()
                ? now : end(account.activePackets.get(account.activePackets.size() - 1));
        activePacket.addProperty("activation", start.truncatedTo(ChronoUnit.MILLIS).toString());
        account.activePackets.add(activePacket);

        final JsonObject historyPacket = new JsonObject();
        historyPacket.addProperty("duration", packet.get("duration").getAsString());
        historyPacket.addProperty("created", now());
        historyPacket.addProperty("cost", cost);
        account.history.add(0, historyPacket);

        log(account.msisdn + " bought " + packetId + " for " + cost + ", balance " + account.balance
                + (metaInfo.has("pokeid") ? ", poke " + metaInfo.get("pokeid").getAsString() : ""));
        return sync(account, true, null, null);
    }

    private JsonObject poke(Account account, String pokeId) throws Refusal {
        for (JsonElement element : catalogue.getAsJsonArray("pokes")) {
            if (pokeId.equals(element.getAsJsonObject().get("id").getAsString())) {
                account.pokesDone.add(pokeId);
                return new JsonObject();
            }
        }
        throw new Refusal("err_invalid_params");
    }

    private static JsonArray array(List<JsonObject> objects) {
        final JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object.deepCopy());
        }
        return array;
    }

    private static int events(JsonObject reportRequest) {
        final JsonElement events = reportRequest.get("events");
        return (events != null && events.isJsonArray()) ? events.getAsJsonArray().size() : 0;
    }
}
