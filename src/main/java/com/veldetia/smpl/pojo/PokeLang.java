package com.veldetia.smpl.pojo;

/**
 * Texts of a poke in one language; a blank instance has every field UNSET and counts as empty.
 */
public class PokeLang {
    private String language = Poke.UNSET;
    private String title    = Poke.UNSET;
    private String subtitle = Poke.UNSET;


    public boolean isEmpty() {
        return Poke.UNSET.equals(title);
    }


    public String getLanguage() {
        return language;
    }


    public String getTitle() {
        return title;
    }


    public String getSubtitle() {
        return subtitle;
    }
}
