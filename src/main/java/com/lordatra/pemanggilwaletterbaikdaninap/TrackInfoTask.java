/*
 * A shared base for background tag readers. A subclass supplies a Track that points a
 * MediaMetadataRetriever at its source; readTags extracts the tags and returns an AudioItem or
 * null; the subclass hands that to a Listener from onPostExecute.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track-info dialog shows for one track. Params is what a
 * task reads from, Result what it hands back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets the tags read for a track, or null when none could be read.
     */
    public interface Listener {
        void onTrackInfoFetched(AudioItem info);
    }

    /**
     * Points a MediaMetadataRetriever at the track to read.
     */
    interface Track {
        void setDataSource(MediaMetadataRetriever retriever);
    }

    /**
     * Reads title, artist, album and year of a track with a MediaMetadataRetriever.
     *
     * @return an AudioItem holding those tags, or null when the track can't be read or has none
     * of them
     */
    static AudioItem readTags(Track track) {
        // A new retriever is made for each call and released in finally on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            track.setDataSource(retriever);
            AudioItem.Builder item = new AudioItem.Builder();
            item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Each tag is null when absent. The result is null only when all four are missing, so
            // a track with just a year still yields an item.
            if (item.title == null && item.artist == null && item.album == null && item.year == null) {
                return null;
            }
            return item.build();
        } catch (RuntimeException e) {
            // setDataSource throws for a track it can't read
            return null;
        } finally {
            // The release gets its own try, so a failure there is only logged and neither replaces
            // the value already being returned nor throws.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
