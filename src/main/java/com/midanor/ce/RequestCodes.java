/*
 * Keeps one process-wide counter and hands out its next value on each call, starting at 1.
 */
package com.midanor.ce;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntents that differ only in their extras
 * are one and the same to the system, so each one that must keep its own extras needs its own
 * code.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A request code no earlier call in this process returned. */
    public static int next() {
        // incrementAndGet keeps codes distinct across threads. The counter starts again from 1 in
        // a new process.
        return last.incrementAndGet();
    }
}
