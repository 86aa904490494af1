/*
 * Hands out codes from one shared atomic counter, so concurrent callers get distinct values; the
 * first call returns 1001.
 */
package com.belvidex.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
