/*
 * Shared SDK state; a() reports whether the handler c has been set and logs an error when it has
 * not.
 */
package com.adjust.sdk;

import java.util.List;

public final class l {


    public a_2 c;
    String a;
    long b;
    List<Object> d;
    String e;
    public final boolean a() {
        boolean result = true;
        if (c == null) {
            k.a().e("Adjust not initialized correctly");
            result = false;
        }
        return result;
    }
}
