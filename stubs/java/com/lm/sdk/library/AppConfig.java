// Stand-in for the ring vendor SDK's com.lm.sdk.library.AppConfig: SDK-wide settings.
package com.lm.sdk.library;

public class AppConfig {
    private static boolean overseas;

    /** Kept for the SDK; the simulated ring answers the same either way. */
    public static void setOverseas(boolean value) {
        overseas = value;
    }
}
