/*
 * The stream URL is turned into the statistics page URL, and the page is fetched whole in the
 * background. parse turns its comma-separated values into a StreamMetadata, which is then handed
 * to the listener.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the SHOUTcast statistics of a live stream from the v1 statistics page, /7.html on the
 * stream's host and port. Any failure hands back StreamMetadata.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadataFetched(StreamMetadata metadata);
    }

    /**
     * Gets the track that a lookup resolved for an AudioItem, or an error message and status.
     */
    public interface AudioItemCallback {
        void onTrackResolved(ResolvedTrack track);

        void onError(String message, int status);
    }

    private final Listener listener;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast v1 server sends the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                // The \\A delimiter makes next() return the whole body as one token. An empty body
                // throws NoSuchElementException, which is caught below like any parse failure.
                return parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    /**
     * The page's text, once its tags are removed, is CURRENTLISTENERS, STREAMSTATUS,
     * PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE and SONGTITLE separated by commas.
     * The song title may itself hold commas.
     */
    private static StreamMetadata parse(String page) {
        // The limit of 7 keeps any commas of the title inside the last value. Example:
        // "<body>5,1,10,100,4,128,Band, Song</body>" gives the title "Band, Song".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return StreamMetadata.empty();
        }
        return new StreamMetadata(number(values[0]), number(values[1]), number(values[2]),
                number(values[3]), number(values[4]), number(values[5]), values[6].trim());
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataFetched(metadata);
    }
}
