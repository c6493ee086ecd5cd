package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void bundledTrackBecomesDefaultNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = app.getResources().getStringArray(R.array.Audio140805_track_files)[1];
        builder.title = "Inap";
        builder.type = AudioItem.TrackType.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        Robolectric.buildService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor entry = app.getContentResolver().query(sound, new String[]{
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            entry.moveToFirst();
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
                    new File(entry.getString(0)).getParentFile());
            assertEquals(1, entry.getInt(1));
        }
        assertArrayEquals(read(app.getAssets().open(builder.uri)),
                read(app.getContentResolver().openInputStream(sound)));
        assertEquals(SetRingtoneService.RINGTONE_SET,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
