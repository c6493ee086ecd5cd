/*
 * A plain holder whose fields the cache changes in place. Nothing here ties status to isCached or
 * to path.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * One audio URI's entry in the cache: where its file lives, whether the file is cached, its
 * download or playback status and the playback progress to resume from.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean isCached;
    public Status status = Status.NONE;
    String path = "";
    /**
     * Starts at 0, and nothing here bounds its range.
     */
    int progress;

    /**
     * An entry for a URI the cache doesn't hold: not cached, status NONE, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
