/*
 * Keeps boolean preferences in one private SharedPreferences file, named after the app's package
 * plus ".SharedPrefsStorage", behind a lazily created process-wide singleton. Callers pass a
 * ValueType and a key to putValue or getValue, and a key that was never written reads as that
 * type's default.
 */
package com.veldetia.smpl.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class holds key-value pairs of preferences.
 */

public class PrefsStorage {
    @SuppressLint ("StaticFieldLeak")
    private static volatile PrefsStorage instance;

    private final Context context;

    private PrefsStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PrefsStorage getInstance(Context context) {
        // Double-checked locking: the volatile field is read once into a local, and only when it
        // is null is the lock taken and the field checked again, so at most one instance is
        // created. The context from the first caller is the one kept.
        PrefsStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (PrefsStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PrefsStorage(context);
                }
            }
        }
        return localInstance;
    }

    public final void putValue(ValueType type, String key, Object val) {
        switch (type) {
            case BOOLEAN:
                final SharedPreferences prefs = getPrefs();
                // A null val throws NullPointerException on unboxing, and a non-Boolean val throws
                // ClassCastException.
                final boolean boolVal = (Boolean) val;
                boolean current = prefs.getBoolean(key, (Boolean) ValueType.BOOLEAN.getDefault());
                // The write is skipped when the stored value, or false if the key is absent,
                // already matches; for example, putting false on a missing key writes nothing.
                if (current != boolVal) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(key, boolVal);
                    editor.apply();
                }
                break;
        }
    }

    public final Object getValue(ValueType type, String key) {
        switch (type) {
            case BOOLEAN:
                return getPrefs().getBoolean(key, (Boolean) ValueType.BOOLEAN.getDefault());
            default:
                return null;
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(context.getPackageName() + ".SharedPrefsStorage", Context.MODE_PRIVATE);
    }

    /**
     * Each constant supplies the value returned for a key that was never written; BOOLEAN's
     * default is false.
     */
    public enum ValueType {
        BOOLEAN {
            @Override
            protected final Object getDefault() {
                return false;
            }
        };

        protected abstract Object getDefault();
    }
}
