/*
 * Response type of the sync and purchase calls. It carries packets, pokes, active and fallback
 * packets, client configuration and properties, the expiration warning, the balance and its
 * timestamp, the roaming rate and share-and-reward data. It has no defaults, so any list or object
 * field may be null. ActivePacketInfo.extract reads the two packet lists and the expiration
 * warning, putting empty lists in place of null ones.
 */
package com.veldetia.smpl.pojo;

import java.util.List;

public class SyncInfo {

    /**
     * Null until set; unlike ActivePacketInfo, no empty list is put in place of a missing value.
     */
    private List<Packet>             packets;
    private List<Poke>               pokes;
    private List<ActivePacket>       activepackets;
    private List<ActivePacket>       fallbackpackets;

    private ClientConfig             clientConfig;
    private ClientProperties         clientProperties;
    /**
     * ActivePacketInfo.extract copies this value into its own expirationWarning.
     */
    private long                     expiration_warning;
    private float                    balance;
    /**
     * Exposed as getBalanceTimestamp and setBalanceTimestamp, not by the field's own name, and
     * kept as a String without parsing.
     */
    private String                   time_stamp;
    private RoamingRate              roamingRate;
    private ShareAndReward           shareAndReward;


    public List<Packet> getPackets() {
        return packets;
    }


    public void setPackets(List<Packet> packets) {
        this.packets = packets;
    }


    public List<Poke> getPokes() {
        return pokes;
    }


    public void setPokes(List<Poke> pokes) {
        this.pokes = pokes;
    }


    public List<ActivePacket> getActivepackets() {
        return activepackets;
    }


    public void setActivepackets(List<ActivePacket> activepackets) {
        this.activepackets = activepackets;
    }


    public List<ActivePacket> getFallbackpackets() {
        return fallbackpackets;
    }


    public void setFallbackpackets(List<ActivePacket> fallbackpackets) {
        this.fallbackpackets = fallbackpackets;
    }


    public ClientConfig getClientConfig() {
        return clientConfig;
    }


    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }


    public ClientProperties getClientProperties() {
        return clientProperties;
    }


    public void setClientProperties(ClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }


    public long getExpiration_warning() {
        return expiration_warning;
    }


    public void setExpiration_warning(long expiration_warning) {
        this.expiration_warning = expiration_warning;
    }


    public float getBalance() {
        return balance;
    }


    public void setBalance(float balance) {
        this.balance = balance;
    }


    public String getBalanceTimestamp() {
        return time_stamp;
    }


    public void setBalanceTimestamp(String time_stamp) {
        this.time_stamp = time_stamp;
    }


    public void setRoamingRate(RoamingRate roamingRate) {
        this.roamingRate = roamingRate;
    }


    public RoamingRate getRoamingRate() {
        return this.roamingRate;
    }

    public ShareAndReward getShareAndReward() {
        return shareAndReward;
    }

    public void setShareAndReward(ShareAndReward shareAndReward) {
        this.shareAndReward = shareAndReward;
    }
}
