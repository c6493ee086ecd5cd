/*
 * Holds an immutable snapshot of a stream's listener counts, status, bitrate and current song,
 * with one shared instance that stands for no data.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * The SHOUTcast statistics of a live stream, as its server reports them.
 */
public class StreamMetadata {
    /**
     * Built with all zeros and an empty song. Another instance with the same values does not count
     * as empty, because callers check by reference.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Nonzero while the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String currentSong;

    public StreamMetadata(int currentListeners, int streamStatus, int peakListeners,
                          int maxListeners, int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * @return the one instance that stands for "no statistics"; callers compare with it by
     * reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
