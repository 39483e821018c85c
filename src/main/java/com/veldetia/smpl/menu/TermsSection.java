package com.veldetia.smpl.menu;

/**
 * One section of the Terms and Conditions: a title and its body text.
 */
public class TermsSection {

    public final String title;
    public final String body;

    public TermsSection(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
