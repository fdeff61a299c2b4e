/*
 * Codes start at 1 and rise by one per call across all threads; past Integer.MAX_VALUE they wrap
 * to negative numbers.
 */
package com.mivorio.dev452380.app456450;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct PendingIntent request codes, so intents that differ only in extras stay apart. */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
