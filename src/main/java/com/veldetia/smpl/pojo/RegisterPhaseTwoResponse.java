package com.veldetia.smpl.pojo;

/**
 * Response of the second registration phase: the registration data and a first sync.
 */
public class RegisterPhaseTwoResponse {
    private RegInfo reginfo;
    private SyncInfo syncinfo;


    public RegInfo getRegInfo() {
        return reginfo;
    }


    public SyncInfo getSyncInfo() {
        return syncinfo;
    }
}
