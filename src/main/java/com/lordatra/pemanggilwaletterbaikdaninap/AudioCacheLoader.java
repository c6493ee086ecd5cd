/*
 * Background service that restores the saved audio cache map and sends it back by broadcast,
 * reading the layout that AudioCacheSaver writes. Intents are handled one at a time on the
 * IntentService worker thread.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the map in the FILENAME file of the app's files and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR if the read failed. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
        Intent broadcast = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.LOADED");
        // The map starts empty, so a failed read still broadcasts a map: the empty one, never a
        // partly read one, because the assignment in the try never happens.
        AudioCacheMap cache = new AudioCacheMap();
        if (new File(getFilesDir(), fileName).exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (IOException e) {
                // Only the action changes on failure; the filename and the map are still attached
                // below.
                broadcast.setAction("com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheLoader.broadcast.ERROR");
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back so that a receiver can tell which cache file this answer is for.
        broadcast.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME", fileName);
        broadcast.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
