package com.mivorio.dev230101.app298737;

/**
 * The cache operations AudioCacheService offers, and the listener for status changes of its
 * entries.
 */
public interface CacheOperations {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
