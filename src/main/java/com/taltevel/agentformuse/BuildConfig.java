package com.taltevel.agentformuse;

/**
 * File build-time config.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.taltevel.agentformuse";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.7.1";
    public static final int VERSION_CODE = 16;
    public static final boolean DEBUG = false;
    public static final boolean FIREBASE_CONFIGURED = true;
    public static final boolean REGISTRATION_GATE_ENABLED = false;
}
