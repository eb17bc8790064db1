package net.mivorio.dev278432.app406510;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. With flags 0 the system hands back an earlier
 * PendingIntent of the same request code and intent, so every caller takes a fresh one; counting
 * from the clock keeps them fresh across process restarts as well.
 */
public class RequestCodes {
    private static final AtomicInteger nextCode =
        new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
