/*
 * Adds an id, a creation time, and client-side visibility and poke state to the common packet
 * fields, all exposed through plain getters and setters.
 */
package com.veldetia.smpl.pojo;

/**
 * A packet offered for purchase; enabled, hidden and poke are set on the client by PacketManager.
 */
public class Packet extends PacketCommon {
    private String id;
    private String created;
    /**
     * Defaults to true, and Gson keeps this initializer through the implicit no-arg constructor,
     * so a packet counts as enabled unless the JSON or setEnabled(false) says otherwise.
     */
    private boolean enabled = true;
    private boolean hidden;
    private Poke poke;


    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }


    public String getCreated() {
        return created;
    }


    public void setCreated(String created) {
        this.created = created;
    }


    public boolean getEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public boolean getHidden() {
        return hidden;
    }


    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    public Poke getPoke() {
        return poke;
    }


    public void setPoke(Poke poke) {
        this.poke = poke;
    }
}
