package com.veldetia.smpl.pojo;

/**
 * The packet given for sharing; duration is an ISO period.
 */
public class ShareAndReward {
    private String duration;
    private String title;


    public String getDuration() {
        return duration;
    }


    public String getTitle() {
        return title;
    }
}
