/*
 * A single-method callback that a CacheStore is given through setListener.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * Told about every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String audioUri, CacheItem.Status status);
}
