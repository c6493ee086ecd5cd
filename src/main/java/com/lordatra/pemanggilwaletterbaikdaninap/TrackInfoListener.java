/*
 * The callback through which a track-info lookup delivers its single result.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * Gets the result of a track-info lookup; info is null when nothing was found.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
