package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * A track that a lookup matched to an AudioItem, handed to
 * MetadataFetchTask.AudioItemCallback.onTrackResolved.
 */
public class ResolvedTrack {
}
