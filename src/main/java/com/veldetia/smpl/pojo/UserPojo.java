package com.veldetia.smpl.pojo;

/**
 * The user as cached by older versions; read once to move its values to the new keys.
 */
public class UserPojo {
    private String phoneNumber;
    private String imsi;


    public String getPhoneNumber() {
        return phoneNumber;
    }


    public String getImsi() {
        return imsi;
    }
}
