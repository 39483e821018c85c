/*
 * Holds an event whose token must be exactly six characters; a null or wrong-length token is
 * logged and leaves a null, e.g. "abc" (length 3) logs a malformed-token error.
 */
package com.adjust.sdk;

import java.util.Map;

public final class h {
    public static y g = k.a();
    String a;
    String f;
    public Double b;
    public String c;
    Map<String, String> d;
    Map<String, String> e;

    public h(String eventToken) {
        boolean isValid = true;
        if (eventToken == null) {
            isValid = false;
            g.e("Missing Event Token");
        } else if (eventToken.length() != 6) {
            isValid = false;
            g.e("Malformed Event Token '%s'", eventToken);
        }
        if (isValid) {
            this.a = eventToken;
        }
    }
}
