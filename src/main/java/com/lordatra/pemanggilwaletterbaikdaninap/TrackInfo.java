/*
 * A mutable holder filled by a lookup; TrackInfoLoadedListener copies its fields into the
 * activity.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * What a track-info lookup found for one track: its name, its album and the address of its
 * artwork.
 */
public class TrackInfo {
    public String trackName;
    public String albumName;
    public String artworkUrl;
}
