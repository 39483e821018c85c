package com.veldetia.smpl.pojo;

/**
 * A bought packet; activation is the ISO date time it started running.
 */
public class ActivePacket extends PacketCommon {
    private String activation;


    public String getActivation() {
        return activation;
    }
}
