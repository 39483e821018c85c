/*
 * Holds the share code returned by the share call, with a plain getter and setter.
 */
package com.veldetia.smpl.pojo;

public class ShareCode {
    private String sharecode;

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }
}
