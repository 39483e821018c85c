package com.veldetia.smpl.pojo;

/**
 * What a poke does when clicked, e.g. type "openlink" with a link; a blank instance is empty.
 */
public class PokeAction {
    private String type = Poke.UNSET;
    private String link = Poke.UNSET;


    public boolean isEmpty() {
        return Poke.UNSET.equals(type);
    }


    public String getType() {
        return type;
    }


    public String getLink() {
        return link;
    }
}
