/*
 * Stand-in (test and local runs only): one subscriber account of the backend stand-in BackendStub,
 * which stands in for the operator's REST backend behind net/restapi/RequestAPI. It is kept in
 * memory, keyed by the phone number; registration credentials come and go, the account stays.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Account {
    final String msisdn;

    /** Registration: null while the number is not registered. */
    String regId;
    String regKey;

    String shareCode;
    /** Share code of the account whose code this one redeemed, null if none. */
    String referrer;
    /** Terms and conditions hash this account accepted, null if none. */
    String tcHash;

    /** Billing: a new account has nothing; only BackendStub.credit adds to it. */
    float balance;
    boolean trialUsed;

    /** Bought packets in the ActivePacket JSON shape, queued one after the other. */
    final List<JsonObject> activePackets = new ArrayList<>();
    /** Purchases, newest first, in the HistoryPacket JSON shape. */
    final List<JsonObject> history = new ArrayList<>();
    /** Pokes the client reported as acted on; they are left out of later syncs. */
    final Set<String> pokesDone = new HashSet<>();

    JsonObject deviceInfo;
    int events;
    long logBytes;

    Account(String msisdn) {
        this.msisdn = msisdn;
    }
}
