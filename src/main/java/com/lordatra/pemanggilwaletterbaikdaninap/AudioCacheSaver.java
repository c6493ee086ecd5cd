/*
 * Service that takes a parceled AudioCacheMap from an intent, writes it in the writeTo layout to a
 * private app file, and reports the outcome by broadcast. AudioCacheLoader reads the same file
 * back.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's files, then broadcasts SAVED, or
 * ERROR if the write failed.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME");
        // The map arrives as a copy rebuilt from the parcel, so changes made to the sender's map
        // after sending are not written.
        AudioCacheMap cache = intent.getParcelableExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.AUDIO_CACHE");
        String result = "com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any earlier content of the file, so each save holds only this map.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            cache.writeTo(out);
        } catch (IOException e) {
            result = "com.lordatra.pemanggilwaletterbaikdaninap.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename goes back with the result; the map is not echoed.
        broadcast.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
