/*
 * Wraps the history response's HistoryPacket list.
 */
package com.veldetia.smpl.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the history endpoint.
 */
public class HistoryPackets {
    /**
     * Starts empty, so a response lacking list gives an empty list, not null.
     */
    private List<HistoryPacket> list = new ArrayList<>();


    public List<HistoryPacket> getList() {
        return list;
    }
}
