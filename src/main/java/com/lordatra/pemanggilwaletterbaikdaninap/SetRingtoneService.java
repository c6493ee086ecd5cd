/*
 * Runs on an IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type from the intent, opens the audio from the app's assets or from a file path, and hands the
 * stream to saveSound. saveSound copies the stream into the public folder for that type and
 * registers it in the MediaStore. On Android 10 and up the MediaStore creates the file; before
 * that the file is written directly. The entry is made the system default only when the MediaStore
 * returns one, and a result broadcast goes out either way.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's audio is
 * copied into the matching public folder and added to the MediaStore as that kind of sound. The
 * result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and is switched to RINGTONE_SET only after the default is
        // set, so any caught exception or a null entry ends in an ERROR broadcast.
        String action = "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.ERROR";
        String path = item.uri;
        try {
            InputStream in;
            if (item.isAsset()) {
                // A null or empty folder reads from the assets root; otherwise, for example,
                // folder "sounds" and uri "a.ogg" give "sounds/a.ogg".
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                path = Uri.parse(path).getPath();
                in = new FileInputStream(path);
            }
            Uri uri;
            // Try-with-resources closes the input whether saveSound returns or throws.
            try (InputStream audio = in) {
                // The last path segment, for example "a.mp3", names the copy and supplies the
                // extension for its MIME type.
                uri = saveSound(audio, new File(path).getName(), item.title, type);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // A SecurityException here means the app may not write the system settings.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the audio into the public folder for type, as a file called name, and adds it to
     * the MediaStore as that kind of sound.
     *
     * @return the new MediaStore entry, or null if the MediaStore refused it
     */
    private Uri saveSound(InputStream in, String name, String title, int type) throws IOException {
        String folder;
        // Any type other than notification or alarm goes to the ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                break;
            default:
                folder = Environment.DIRECTORY_RINGTONES;
                break;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is derived from the name's extension, for example "mp3", and is null when
        // MimeTypeMap does not know the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // These flags mark the entry as the kind of sound chosen by type, and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore creates the file in the public folder and hands
            // out a stream to fill it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // The insert creates the entry and its empty file. It returns null when the MediaStore
            // refuses the entry, and the input is then left unread.
            Uri uri = resolver.insert(table, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            }
            return uri;
        }
        // Before Android 10 the file is written straight into the shared folder, and the entry is
        // then inserted with DATA pointing at it.
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        // The result of mkdirs is ignored; if the folder is missing, FileOutputStream throws, and
        // the service broadcasts ERROR.
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at end of stream; only the count actually read is written, so a short
        // final read copies correctly.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
