package com.mivorio.dev230101.app298737;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so pending intents never share one.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodeGenerator() {}

    static int next() {
        return nextCode.getAndIncrement();
    }
}
