package net.mivorio.dev278432.app406510;

/** Stand-in for the ad network bridge's ad positions (see AdManager): where an ad sits in its layout. */
public final class AdPosition {
    private AdPosition() {
    }

    public enum Placement {
        BOTTOM
    }
}
