package com.mivorio.dev230101.app298737;

/**
 * Holds the runnable that blinks the current-time view.
 */
final class BlinkScheduler {
    final Runnable blinkRunnable;

    BlinkScheduler(Runnable blinkRunnable) {
        this.blinkRunnable = blinkRunnable;
    }
}
