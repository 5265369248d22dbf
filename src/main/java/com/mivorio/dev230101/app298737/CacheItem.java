package com.mivorio.dev230101.app298737;

/**
 * One entry of an AudioCacheMap. fileName is the name of the cached file inside the cache
 * directory, empty until a download is started. downloaded is true while the file is kept, and
 * such an entry is never evicted.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    /**
     * Last progress set by the service, not saved.
     */
    int progress;

    /**
     * A new entry each time, so a caller changing it never touches another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
