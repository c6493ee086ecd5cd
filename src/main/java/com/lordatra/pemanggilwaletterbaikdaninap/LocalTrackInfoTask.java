/*
 * Hands readTags a Track that points the retriever at the asset's region of the file descriptor,
 * then passes the resulting AudioItem to the listener once the background work is done.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its AssetFileDescriptor, which it closes when done.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final Listener listener;

    public LocalTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        try {
            return readTags(new Track() {
                @Override
                public void setDataSource(MediaMetadataRetriever retriever) {
                    // The offset and length are needed because the descriptor can cover a larger
                    // file that holds the asset.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } finally {
            try {
                // This sits in finally, so the descriptor is closed even when readTags throws; a
                // close failure is only printed.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        listener.onTrackInfoFetched(info);
    }
}
