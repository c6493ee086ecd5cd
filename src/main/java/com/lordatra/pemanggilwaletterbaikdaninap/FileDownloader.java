/*
 * Runs each download request on the IntentService worker thread, so requests are handled in the
 * order they arrive, while CANCEL requests are also noted at once on the main thread.
 * onStartCommand marks a URI in cancelled, and the copy loop polls that mark between reads. When
 * the worker reaches the CANCEL intent itself, it clears the mark. A request must pass an
 * existence check, an HTTP status check and an optional MIME type check before DOWNLOADING is
 * broadcast and bytes are copied, and every outcome is a broadcast carrying FROM_URI.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A cancelled or failed download deletes what it wrote to
 * TO_PATH. Without OVERWRITE, a file already at TO_PATH is kept and reported as downloaded.
 */
public class FileDownloader extends IntentService {

    /**
     * URIs a CANCEL was asked for. Filled on the main thread; a URI leaves the set when its
     * CANCEL reaches the worker, after every download queued before it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker is busy with the download to cancel, so CANCEL is noted here.
        if (intent != null && "com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI"));
        // super still queues the CANCEL, so the worker later removes the mark. A download queued
        // after the CANCEL therefore runs normally.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI");
        if ("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The worker reaches this only after every request queued before the CANCEL, so the
            // mark has already stopped any of those requests for this URI.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Without OVERWRITE, an existing file counts as done and no connection is made; AUTOPLAY
        // is passed along unchanged.
        if (!intent.getBooleanExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.ACCEPT_HEADER");
            // The header is set only when an ACCEPT_HEADER extra is given; otherwise the
            // connection's default Accept is left as it is.
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: a 404 throws "HTTP 404 " plus the server's reason. The catch below then
            // deletes any file at TO_PATH and reports ERROR with that message.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // Content-Type may carry parameters, as in "text/html; charset=utf-8".
            String mimeType = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.UNACCEPTABLE_MIME_TYPES");
            // The check is skipped when the server sends no Content-Type or no list was given.
            // Example: "audio/mpeg; codecs=x" is compared as "audio/mpeg", ignoring case.
            if (mimeType != null && refused != null) {
                mimeType = mimeType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }
            // DOWNLOADING goes out only after the response is accepted, so an ERROR can arrive
            // without a DOWNLOADING before it.
            Intent downloading = newBroadcast("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloading.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            // FileOutputStream creates TO_PATH or truncates it.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel mark is tested before each read, so a download stops within one
                // 8192-byte buffer of the mark. A URI marked before its request starts still
                // connects and broadcasts DOWNLOADING, then reads nothing.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            // The mark is tested again after the streams close, because the loop ends the same way
            // whether the data ran out or a cancel came. A cancel that arrives just after the last
            // read is still reported as CANCELLED.
            if (cancelled.contains(fromUri)) {
                file.delete();
                sendBroadcast(newBroadcast("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.CANCELLED", fromUri));
            } else
                broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            // This runs for every IOException, including ones thrown before anything was written,
            // so any file at TO_PATH is removed, partial or not.
            file.delete();
            Intent error = newBroadcast("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.ERROR", fromUri);
            error.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        } finally {
            // Runs on every path, including the cancel and error broadcasts.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = newBroadcast("com.lordatra.pemanggilwaletterbaikdaninap.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TO_PATH", toPath);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast carries FROM_URI so that receivers can match it to their request. Because
     * the intent carries the default category, a receiver's intent filter must list that category
     * to match.
     */
    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FROM_URI", fromUri);
        return intent;
    }
}
