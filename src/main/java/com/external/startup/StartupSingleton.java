package com.external.startup;

/**
 * Process-wide start marker: the application reads INSTANCE once at start, which runs this
 * class's static initialization.
 */
public final class StartupSingleton {

    public static final StartupSingleton INSTANCE = new StartupSingleton();

    private StartupSingleton() {
    }
}
