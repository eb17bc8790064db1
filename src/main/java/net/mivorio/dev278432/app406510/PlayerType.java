package net.mivorio.dev278432.app406510;

/**
 * How the stations play their tracks.
 */
public enum PlayerType {
    STREAM
}
