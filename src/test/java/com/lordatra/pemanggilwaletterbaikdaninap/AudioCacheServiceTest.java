/*
 * Tests AudioCacheService against a local HTTP server from com.sun.net.httpserver, which serves an
 * audio type and an HTML type under .mp3 paths. Commands reach the service as intents. The service
 * hands downloads, saves and loads to IntentService classes through startService, and run() plays
 * Android's part by calling onHandleIntent on the test thread and idling the main looper.
 * broadcast() finds the first sent broadcast with a given action suffix, and AsyncTasks run inline
 * through the overridden executor.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lordatra.pemanggilwaletterbaikdaninap.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String P = "com.lordatra.pemanggilwaletterbaikdaninap.";
    /**
     * The bytes are not real audio. Both served paths end in .mp3, so only the Content-Type header
     * tells them apart in these tests.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and backlog 0 uses the system default; base is built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", e -> respond(e, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", e -> respond(e, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTasks now run on the calling thread, so their work is done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        // Records the Accept header of the latest request for the download test to check.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The fixed length is the body's size, so the client reads exactly that many bytes.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A new AudioCacheService started with the action and one string extra. */
    private static AudioCacheService command(String action, String extra, String value) {
        // For example, DOWNLOAD with FROM_URI gives action P + "AudioCache.action.DOWNLOAD" and
        // extra P + "extra.FROM_URI".
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        // The service is created, then onStartCommand runs with flags 0 and start id 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    private static Intent nextStarted() {
        // Each call removes the intent it returns, and gives null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Plays Android's part: runs an intent startService recorded, then delivers broadcasts. */
    private static void run(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an IntentService.
        Class<? extends IntentService> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService service = Robolectric.buildService(cls, intent).create().get();
        // onHandleIntent is protected, so reflection is used; the work runs on the test thread,
        // not a worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Delivers the broadcasts and main-thread work the handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent broadcast(String action) {
        // Scans every broadcast sent so far, so it finds the first matching one.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction()))
                return intent;
        return null;
    }

    @Test
    public void downloadThenAgainThenDelete() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService cache = command("DOWNLOAD", "FROM_URI", uri);
        // The download itself runs only here, in the started service.
        run(nextStarted());
        File file = new File(cache.getPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(cache.isCached(uri));
        assertEquals(Status.DOWNLOADED, cache.getStatus(uri));
        // The DOWNLOADED broadcast gives the same path the service reports for the uri.
        assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // Cached and on disk: answered at once, with no new download.
        assertTrue(cache.downloadFile(uri, false, true));
        assertNull(nextStarted());
        assertTrue(broadcast("ALREADY_IN_CACHE").getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Deleting the local copy needs no network.
        shadowOf((ConnectivityManager) cache.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Returns true even with no active network, since only the local file is removed.
        assertTrue(cache.deleteCachedFile(uri));
        // The delete finishes its work through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));

        // A delete that ends after the service is destroyed still ends well.
        File other = new File(cache.getCacheFolder(), "other.mp3");
        assertTrue(other.createNewFile());
        cache.setPath("other", other.getPath());
        cache.setCached("other", true);
        assertTrue(cache.deleteCachedFile("other"));
        // The service is destroyed before the looper runs the rest of the delete.
        cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.exists());
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithNoFile() throws Exception {
        String uri = base + "/page.mp3";
        AudioCacheService cache = command("DOWNLOAD", "FROM_URI", uri);
        run(nextStarted());
        // The text/html response ends in ERROR without marking the uri cached.
        assertEquals(Status.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertNotNull(broadcast("ERROR"));
        // No file is left in the cache folder after the refused download.
        assertEquals(0, new File(cache.getCacheFolder()).list().length);
        // No DOWNLOADING broadcast was sent, so the refusal came before any download progress.
        assertNull(broadcast("DOWNLOADING"));
    }

    @Test
    public void saveThenLoadGivesBackEntries_pendingLoadStartsAfterSaved() throws Exception {
        AudioCacheService saving = Robolectric.buildService(AudioCacheService.class).create().get();
        saving.setPath("http://a/1.mp3", "/cache/1.mp3");
        saving.setCached("http://a/1.mp3", true);
        // A progress of 4200 with PAUSED is saved so the load can be checked to restore both.
        saving.setProgressStatus("http://a/1.mp3", 4200, Status.PAUSED);
        saving.setStatus("http://a/2.mp3", Status.QUEUED);
        // A load queued behind the save, which must not start until the save ends.
        saving.pendingLoadFile = "next.dat";
        saving.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "cache.dat"), 0, 1);
        Intent save = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // The saver was the only intent started.
        assertNull(nextStarted()); // the load waits for the save
        run(save);
        assertEquals("cache.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Running the saver started the pending load, for its own file name.
        Intent load = nextStarted();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("next.dat", load.getStringExtra(P + "extra.FILENAME"));

        // A second service instance loads the file the first one saved, so the entries make a full
        // round trip through the file.
        AudioCacheService loading = command("LOAD_CACHE", "FILENAME", "cache.dat");
        run(nextStarted());
        assertEquals("cache.dat", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/cache/1.mp3", loading.getPath("http://a/1.mp3"));
        assertTrue(loading.isCached("http://a/1.mp3"));
        assertEquals(Status.PAUSED, loading.getStatus("http://a/1.mp3"));
        assertEquals(4200, loading.getItem("http://a/1.mp3").progress);
        assertEquals(Status.QUEUED, loading.getStatus("http://a/2.mp3"));
        // The QUEUED entry comes back with its status but not cached.
        assertFalse(loading.isCached("http://a/2.mp3"));
    }
}
