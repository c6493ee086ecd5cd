/*
 * Runs MetadataFetchTask against a local HTTP server that serves one statistics page and checks
 * the parsed StreamMetadata. It then fetches again after the server has stopped to check the
 * failure result. fetch waits for the task and idles the main looper, so the callback has
 * delivered its result before anything is checked.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static StreamMetadata fetch(String url) throws Exception {
        StreamMetadata[] result = new StreamMetadata[1];
        // get() blocks until the background work is done. The callback is posted to the main
        // looper, so the idle on the next line delivers it into result[0].
        new MetadataFetchTask(metadata -> result[0] = metadata).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void metadataFetchReadsStatisticsPageOrGivesEmpty() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server answers only /7.html, so the task must turn the stream URL below into a
        // request for that page on the same host and port.
        server.createContext("/7.html", exchange -> {
            // After the tags, the body is comma-separated: current listeners, status, peak, max,
            // unique listeners, bitrate, then the song title. As the checks below show, the title
            // keeps its own commas.
            byte[] body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + "12,1,40,100,9,128,Walet - Panggil, Live</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        StreamMetadata metadata;
        try {
            metadata = fetch(url);
        } finally {
            server.stop(0);
        }
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Walet - Panggil, Live", metadata.getCurrentSong());

        // The server is gone: nothing listens on that port any more.
        assertSame(StreamMetadata.empty(), fetch(url));
    }
}
