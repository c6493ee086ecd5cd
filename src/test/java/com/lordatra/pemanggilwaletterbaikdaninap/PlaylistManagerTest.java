/*
 * Exercises Audio140805_PlaylistManager and Playlist. Each request is built as an intent and
 * handed straight to a freshly created service's onHandleIntent. The outcome is read from the
 * broadcasts the shadow application has recorded and from the static current playlist. Saving and
 * loading go through one file in app storage, with status checks after each step. The other tests
 * walk next and previous through a table of modes and send an AudioItem through a Parcel.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.lordatra.pemanggilwaletterbaikdaninap.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FILE = "Audio140805_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one request through a new manager and returns the last broadcast it sent. */
    private Intent run(String action, Object... extras) {
        Intent intent = new Intent(PKG + "Audio140805.PlaylistManager.action." + action);
        // Extras come as key, value pairs. Each key gets the EXTRA prefix, and the value's type
        // picks the putExtra overload, with any other type cast to String. An odd count fails at
        // extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(key, (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Long) {
                intent.putExtra(key, (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(key, (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(key, (String) extras[i + 1]);
            }
        }
        // Calling onHandleIntent directly runs the request synchronously on this thread, so its
        // broadcasts are recorded by the time the call returns.
        Robolectric.buildService(Audio140805_PlaylistManager.class, intent).create().get()
                .onHandleIntent(intent);
        // The shadow keeps every broadcast sent so far in the test, so the last one belongs to
        // this request.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static void assertBroadcast(String action, String status, Intent broadcast) {
        assertEquals(PKG + "Audio140805.PlaylistManager.broadcast." + action, broadcast.getAction());
        // A null status means the STATUS extra is not checked.
        if (status != null) {
            assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private Intent load(long maxAge) {
        return run("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", maxAge);
    }

    private static void assertSameList(Playlist expected, Playlist actual) {
        assertEquals(expected.items, actual.items);
        assertEquals(expected.shuffleMode, actual.shuffleMode);
        assertEquals(expected.repeatMode, actual.repeatMode);
        assertEquals(expected.timestamp, actual.timestamp);
        assertEquals(expected.shuffleOrder, actual.shuffleOrder);
        assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
        // The fields are checked first, so a mismatch names the differing field before isSame
        // gives its overall verdict.
        assertTrue(expected.isSame(actual));
    }

    @Test
    public void expandSavesAndLoadGivesTheListBack() {
        Playlist.PlaylistBuilder request = new Playlist.PlaylistBuilder("list", "Walet");
        // The expand works on the current playlist, here an empty one with id "list", and the
        // expanded list keeps that id.
        Audio140805_PlaylistManager.setCurrentPlaylist(request.build());
        Intent expandedBroadcast = run("EXPAND",
                "FILES_RES_ID", R.array.Audio140805_track_files,
                "TITLES_RES_ID", R.array.Audio140805_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio140805_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio140805_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
        assertBroadcast("PLAYLIST_SAVED", null, expandedBroadcast);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expanding with save sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so the expanded
        // broadcast is the one before last.
        assertBroadcast("PLAYLIST_EXPANDED", null, sent.get(sent.size() - 2));
        assertEquals(PlaylistManagerStatus.SAVED, Audio140805_PlaylistManager.getStatus(app));

        Playlist expanded = Audio140805_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("walet_panggil.ogg", first.uri);
        assertEquals("Suara Panggil Walet", first.title);
        assertTrue(first.isAsset());
        assertEquals("list", expanded.id);
        assertEquals(AudioService.PlaybackState.Stopped, expanded.playbackState);

        // The current playlist is cleared so that the list seen after loading can only have come
        // from the file. The max age of 86400000 ms is one day, far above the file's age, so the
        // status is FRESH.
        Audio140805_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast("PLAYLIST_LOADED", null, load(86400000L));
        assertEquals(PlaylistManagerStatus.FRESH, Audio140805_PlaylistManager.getStatus(app));
        assertSameList(expanded, Audio140805_PlaylistManager.getCurrentPlaylist());

        // Changed modes and selection are saved and come back too.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(2);
        // The changed list is set back as current before saving, so the comparison after loading
        // covers the modes and the current index as read from the file.
        Audio140805_PlaylistManager.setCurrentPlaylist(expanded);
        assertBroadcast("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", FILE));
        assertBroadcast("PLAYLIST_LOADED", null, load(86400000L));
        assertSameList(expanded, Audio140805_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadFailuresAndSaveWithoutPlaylist() throws Exception {
        // With no saved file, loading reports NOT_FOUND.
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", load(86400000L));

        Audio140805_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist reports ERROR_SAVING and leaves no file behind.
        assertBroadcast("ERROR", "ERROR_SAVING", run("SAVE", "FILENAME", FILE));
        assertFalse(app.getFileStreamPath(FILE).exists());

        Audio140805_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "Walet").build());
        assertBroadcast("PLAYLIST_SAVED", null, run("SAVE", "FILENAME", FILE));
        // Sleeping 20 ms makes the saved file older than the 10 ms max age below, so the load
        // reports STALE.
        Thread.sleep(20);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", load(10L));
        // Without a maximum age the same file loads.
        assertBroadcast("PLAYLIST_LOADED", null, load(0L));
    }

    @Test
    public void nextAndPreviousAtBothEnds() {
        Playlist list = new Playlist.PlaylistBuilder("list", "Walet")
                .addTracks(new String[]{"a", "b", "c", "d"}, new String[4], new String[4],
                        new String[]{"ASSET", "ASSET", "ASSET", "ASSET"})
                .build();
        // The shuffle order 2, 0, 3, 1 sets the play order for the SHUFFLE rows. From row 0, which
        // sits second in the order, next gives 3, and previous from 3 gives 0. With current -1,
        // next starts at the first entry, 2.
        list.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        // shuffle, repeat, current row, step (N: next, E: track ended, P: previous),
        // returned row, current row after.
        Object[][] table = {
                {"SEQUENTIAL", "OFF", 1, "N", 2, 2},
                {"SEQUENTIAL", "OFF", 3, "N", -1, 3},
                {"SEQUENTIAL", "OFF", 0, "P", -1, 0},
                {"SEQUENTIAL", "ONE_TRACK", 3, "E", 3, 3},
                {"SEQUENTIAL", "ALL_TRACKS", 3, "N", 0, 0},
                {"SEQUENTIAL", "ALL_TRACKS", 0, "P", 3, 3},
                {"SHUFFLE", "OFF", 0, "N", 3, 3},
                {"SHUFFLE", "OFF", 3, "P", 0, 0},
                {"SHUFFLE", "OFF", -1, "N", 2, 2},
        };
        // All rows share one list, so each row sets both modes and the current row first. In
        // SEQUENTIAL mode, OFF returns -1 past either end and keeps the current row, ALL_TRACKS
        // wraps 3 to 0 and 0 to 3, and ONE_TRACK gives 3 again when track 3 ends.
        for (Object[] row : table) {
            list.shuffleMode = Playlist.ShuffleMode.valueOf((String) row[0]);
            list.repeatMode = Playlist.RepeatMode.valueOf((String) row[1]);
            list.setCurrentIndex((Integer) row[2]);
            String step = (String) row[3];
            // P calls previous, and both N and E call next: N passes MANUAL and E passes
            // TRACK_ENDED, the case the ONE_TRACK row checks.
            int returned = step.equals("P") ? list.previous() : list.next(step.equals("N")
                    ? Playlist.AdvanceType.MANUAL : Playlist.AdvanceType.TRACK_ENDED);
            // The row's contents become the failure message, which points to the row that failed.
            String where = Arrays.toString(row);
            assertEquals(where, row[4], returned);
            assertEquals(where, row[5], list.getCurrentIndex());
        }
    }

    @Test
    public void audioItemThroughParcel() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.id = "7";
        builder.uri = "http://127.0.0.1:8080/live";
        builder.title = "Walet";
        builder.description = "Live";
        builder.artist = "Artist";
        builder.album = "Album";
        builder.year = "2020";
        builder.type = AudioItem.TrackType.LIVE_STREAM;
        AudioItem item = builder.build();

        Parcel parcel = Parcel.obtain();
        // writeParcelable also stores the class name, so readParcelable can find the creator
        // through the given class loader.
        parcel.writeParcelable(item, 0);
        // Reading must start where writing started, so the position is rewound to 0.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertEquals(item, copy);
        assertEquals("2020", copy.year);
        assertTrue(copy.type.isLiveStream());
    }
}
