/*
 * Stand-in for the outside library com.external.startup, which can't be had: the application
 * only reads INSTANCE once at start.
 */
package com.external.startup;

/**
 * Process-wide start marker: reading INSTANCE runs this class's static initialization.
 */
public final class StartupSingleton {

    public static final StartupSingleton INSTANCE = new StartupSingleton();

    private StartupSingleton() {
    }
}
