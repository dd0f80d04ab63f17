package com.dorlabex.kpop;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
final class RequestCodes {

    /**
     * Codes start at 1001 and are never repeated within one process. Being atomic, no two callers
     * get the same code.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    static int next() {
        return last.incrementAndGet();
    }
}
