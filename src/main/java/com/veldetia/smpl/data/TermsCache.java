package com.veldetia.smpl.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.menu.TermsSection;

import lk.digimore.fwd.smpl.R;

/**
 * Holds the Terms and Conditions sections once built, so that later screens reuse them.
 */
public class TermsCache {

    @SuppressLint("StaticFieldLeak")
    private static volatile TermsCache instance;

    public final Context context;
    public volatile TermsSection[] sections;
    public volatile CharSequence fullText;

    /**
     * Returns the unique instance of the TermsCache.
     */
    public static TermsCache getInstance(Context context) {
        if (instance == null) {
            synchronized (TermsCache.class) {
                if (instance == null) {
                    instance = new TermsCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * Creates the cache ahead of the screens that read it.
     */
    public static void prefetch(Context context) {
        getInstance(context);
    }

    /**
     * Returns the string resource of the given name, or an empty string when there is none.
     */
    public static String getStringByName(String name, Resources resources, String packageName) {
        int id = resources.getIdentifier(name, "string", packageName);
        return id == 0 ? "" : resources.getString(id);
    }

    private TermsCache(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The text shown in place of a section that is only available after registration.
     */
    public String getRegistrationPendingText() {
        return context.getString(R.string.text_terms_conditions_msg_registration_pending);
    }
}
