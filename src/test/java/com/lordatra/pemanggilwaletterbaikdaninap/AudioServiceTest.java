/*
 * Tests AudioService playback on Robolectric's ShadowMediaPlayer, where every bundled asset and
 * the remote FILE play for 1000 ms. A receiver records each broadcast from the service as a short
 * string in seen. send() starts the service with an action and a track index, runs the main
 * looper, and returns what was broadcast. starts(title) is the sequence a track start produces, so
 * most checks compare a whole broadcast sequence.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.lordatra.pemanggilwaletterbaikdaninap.";
    /**
     * Neither address is ever contacted; the shadow player matches them by their URI data source.
     */
    private static final String LIVE = "http://localhost/live";
    private static final String FILE = "http://localhost/file.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and cleared by send, so each send returns only its own broadcasts.
     */
    private final List<String> seen = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Each openFd gives a new FileDescriptor, so the player's data sources are keyed by
        // the asset's offset in the package, which is the same for every openFd of it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio140805_track_files);
        for (String file : files) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(file)) {
                // Registers a 1000 ms duration for each asset's data source, so every bundled
                // track ends after one simulated second.
                addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
            }
        }
        // FILE gets media info but LIVE does not; the streaming test gives LIVE an exception
        // instead.
        addMediaInfo(DataSource.toDataSource(FILE));
        playlist = list(files, res.getStringArray(R.array.Audio140805_track_titles),
                res.getStringArray(R.array.Audio140805_track_types));

        IntentFilter filter = new IntentFilter();
        for (String action : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, P + "broadcast.STATE_CHANGED" becomes STATE_CHANGED. That is then
                // replaced by the state plus the item's title, such as "Playing File", or the bare
                // state when there is no item.
                String action = intent.getAction().substring((P + "broadcast.").length());
                if (action.equals("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                    action = intent.getStringExtra(P + "extra.STATE") + (item != null ? " " + item.title : "");
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    action = "text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                } else if (action.equals("ERROR")) {
                    action = "ERROR " + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                seen.add(action);
            }
        }, filter);

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The service used is the one the binder's serviceReference holds, the same object its
        // broadcasts come from.
        service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class, start)
                .create().get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
    }

    private static void addMediaInfo(DataSource source) {
        // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static Playlist list(String[] files, String[] titles, String[] types) {
        // Artists are left as nulls, one per file.
        return new Playlist.PlaylistBuilder("list", "List")
                .addTracks(files, titles, new String[files.length], types).build();
    }

    /** Starts the service with action and TRACK_INDEX, and gives back what it broadcast. */
    private List<String> send(String action, int index) {
        seen.clear();
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so later clears of seen do not change the returned list.
        return new ArrayList<>(seen);
    }

    private static List<String> starts(String title) {
        // The order a start broadcasts: preparing state, track change, now-playing text, then
        // playing state.
        return asList("Preparing " + title, "TRACK_CHANGED", "text " + title, "Playing " + title);
    }

    @Test
    public void playPauseResumeStop() {
        assertEquals(starts("Suara Inap Walet"), send(service.getPlayAction(), 1));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        assertEquals("Suara Inap Walet", service.getNowPlayingText());
        // A bundled asset is not streaming, unlike the remote FILE below.
        assertFalse(service.isStreaming());

        assertEquals(asList("Paused Suara Inap Walet"), send(service.getPauseAction(), 0));
        assertTrue(service.isPaused());
        // Index -1 after a pause only resumes, broadcasting one Playing with no new preparation.
        assertEquals(asList("Playing Suara Inap Walet"), send(service.getPlayAction(), -1));
        send(service.getPauseAction(), 0);
        service.setResumePlayback(false);
        // With resume playback off, play after a pause starts the track again through the full
        // start sequence.
        assertEquals(starts("Suara Inap Walet"), send(service.getPlayAction(), -1));

        // Stopping leaves no current item, so the state has no title and the duration drops to -1.
        assertEquals(asList("Stopped"), send(service.getStopAction(), 0));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void endedTrackAdvancesByRepeatMode() {
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, asList("Stopped")},
                {Playlist.RepeatMode.ONE_TRACK, starts("Suara Walet Malam")},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send(service.getPlayAction(), 3);
            seen.clear();
            // 1000 ms is the track's duration, so it ends. OFF then stops, and ONE_TRACK starts
            // the same track again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The mode name is the failure message, so a failing case is easy to spot.
            assertEquals(String.valueOf(c[0]), c[1], seen);
        }
    }

    @Test
    public void nextAndPrevious() {
        send(service.getPlayAction(), 0);
        // Next goes from row 0 to row 1, and previous comes back to row 0.
        assertEquals(starts("Suara Inap Walet"), send(service.getNextAction(), 0));
        assertEquals(starts("Suara Panggil Walet"), send(service.getPreviousAction(), 0));
        // Previous on the first row broadcasts nothing at all.
        assertEquals(asList(), send(service.getPreviousAction(), 0));
    }

    @Test
    public void streamsWebTracksAndReportsOneThatFails() {
        // Setting LIVE as a data source now throws this IOException in the shadow player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("refused"));
        service.setPlaylist(list(new String[]{FILE, LIVE}, new String[]{"File", "Live"},
                new String[]{"REMOTE_FILE", "LIVE_STREAM"}));

        assertEquals(starts("File"), send(service.getPlayAction(), 0));
        // A REMOTE_FILE track counts as streaming.
        assertTrue(service.isStreaming());
        // The failing live track gets through the start broadcasts up to its text, then broadcasts
        // Stopped and an error naming the track.
        assertEquals(asList("Preparing Live", "TRACK_CHANGED", "text Live", "Stopped",
                "ERROR Unable to play Live"), send(service.getNextAction(), 0));
    }
}
