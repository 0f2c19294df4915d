package com.facebook;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): settings the app sets. */
public final class Settings {
    private static boolean sPlatformCompatibilityEnabled;

    public static void setPlatformCompatibilityEnabled(boolean enabled) {
        // Only stored: nothing in these classes reads the flag.
        sPlatformCompatibilityEnabled = enabled;
    }
}
