package net.mivorio.dev278432.app406510;

/**
 * Stand-in for the analytics service's consent rules, which are outside this app: the stand-in
 * Analytics only writes to the device log, so no consent is required.
 */
public final class AnalyticsConsent {
    private AnalyticsConsent() {
    }

    public static boolean isRequired() {
        return false;
    }
}
