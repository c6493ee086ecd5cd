/*
 * Declares per-URI access to the fields of CacheItem. Each setter changes one field of the entry,
 * setProgressStatus changes progress and status in one call, and status changes go to the
 * CacheListener handed to setListener.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * The audio cache, keyed by audio URI. Setters create the entry of a URI not yet held; getters
 * answer an empty value for it.
 */
public interface CacheStore {
    CacheItem getItem(String audioUri);
    String getCacheFolder();
    void setListener(CacheListener listener);
    void setProgress(String audioUri, int progress);
    void setProgressStatus(String audioUri, int progress, CacheItem.Status status);
    void setStatus(String audioUri, CacheItem.Status status);
    void setPath(String audioUri, String cachedPath);
    void setCached(String audioUri, boolean cached);
    boolean contains(String audioUri);
    boolean isCached(String audioUri);
    CacheItem.Status getStatus(String audioUri);
    String getPath(String audioUri);
    String getFileName(String audioUri);
    String createPath(String audioUri);
}
