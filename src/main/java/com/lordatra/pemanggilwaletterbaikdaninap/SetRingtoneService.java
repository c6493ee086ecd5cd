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
import android.util.Log;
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
    private static final String TAG = "SetRingtoneService";

    /** The AudioItem to use. */
    public static final String AUDIO_ITEM = "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.AUDIO_ITEM";
    /** The assets folder of an asset track. */
    public static final String AUDIO_FOLDER = "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.lordatra.pemanggilwaletterbaikdaninap.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        String path = item.uri;
        try {
            InputStream in;
            if (item.isAsset()) {
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                path = Uri.parse(path).getPath();
                in = new FileInputStream(path);
            }
            Uri uri;
            try (InputStream audio = in) {
                uri = saveSound(audio, new File(path).getName(), item.title, type);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // A SecurityException here means the app may not write the system settings.
            Log.e(TAG, "Could not set " + path + " as sound type " + type, e);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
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
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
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
            Uri uri = resolver.insert(table, values);
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(folder);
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
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
