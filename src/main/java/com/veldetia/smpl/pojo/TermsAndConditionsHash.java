/*
 * Holds the tchash string returned by the tecHash call, with a plain getter and setter.
 */
package com.veldetia.smpl.pojo;

public class TermsAndConditionsHash {
    private String tchash;

    public String getTchash() {
        return tchash;
    }

    public void setTchash(String tchash) {
        this.tchash = tchash;
    }
}
