/*
 * Reads a remote track's tags off the main thread and hands the resulting AudioItem, or null, to
 * the listener on the main thread.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, AudioItem> {
    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(final String... urls) {
        // The variant with headers is the one that reads from the network.
        return readTags(new Track() {
            @Override
            public void setDataSource(MediaMetadataRetriever retriever) {
                // Only the first URL passed to execute is read, and the header map is empty.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        // Runs on the main thread, so the listener may touch views; info is null when no tags were
        // read.
        listener.onTrackInfoFetched(info);
    }
}
