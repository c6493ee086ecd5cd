/*
 * Background player that owns one MediaPlayer at a time and walks a Playlist handed over by a
 * bound client. Commands arrive as start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and go
 * through play, pause, stop and playTrack. playTrack replaces the player and prepares it
 * asynchronously, and onPrepared starts it. On completion the service asks the playlist for the
 * next row, and every error ends in fail. Each state change is copied into the playlist and
 * broadcast with the player type and current item.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. Clients bind to it to hand over the playlist and read the
 * player's state, and start it with the actions it hands out. Every change of state is
 * broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * How many tracks the service has started by itself, when one ended, since a client last
     * set it back to 0.
     */
    public int autoRepeatCount;

    /**
     * Set only by a client through setPlaylist; while it is null, PLAY, NEXT and PREVIOUS do
     * nothing.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. It guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * A code taken from PLAY intents and echoed in every STATE_CHANGED broadcast; the service
     * itself never reads it otherwise.
     */
    private int playerType;
    private boolean resumePlayback = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service, through which clients
        // reach its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.lordatra.pemanggilwaletterbaikdaninap.audio.action.PLAY".equals(action)) {
            // The player type is kept from earlier PLAYs when this intent carries none.
            playerType = intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.PLAYER_TYPE", playerType);
            // -1, the default, means the playlist's current row.
            play(intent.getIntExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.TRACK_INDEX", -1));
        } else if ("com.lordatra.pemanggilwaletterbaikdaninap.audio.action.PAUSE".equals(action)) {
            pause();
        } else if ("com.lordatra.pemanggilwaletterbaikdaninap.audio.action.STOP".equals(action)) {
            stop();
        } else if ("com.lordatra.pemanggilwaletterbaikdaninap.audio.action.NEXT".equals(action)) {
            if (playlist != null) {
                // Skips at once, whatever the state, releasing the old track; autoRepeatCount is
                // not touched.
                playTrack(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        } else if ("com.lordatra.pemanggilwaletterbaikdaninap.audio.action.PREVIOUS".equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous());
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player; no state broadcast is sent on destroy.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.lordatra.pemanggilwaletterbaikdaninap.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lordatra.pemanggilwaletterbaikdaninap.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lordatra.pemanggilwaletterbaikdaninap.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.lordatra.pemanggilwaletterbaikdaninap.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.lordatra.pemanggilwaletterbaikdaninap.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the list that PLAY, NEXT and PREVIOUS work on. What plays keeps playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track loaded in the player, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The current track's title, its address when it has none, or "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Whether the current track comes over the network rather than from the assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The position in the current track in ms, or -1 until it is prepared.
     */
    public int getCurrentPosition() {
        // prepared keeps this from calling into a released or not yet prepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in ms, or -1 until it is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Moves within the prepared track and broadcasts the new position.
     */
    public void seekTo(int position) {
        if (prepared) {
            // A seek while Preparing or Stopped is dropped, with no broadcast.
            player.seekTo(position);
            Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF and SEQUENTIAL are reported, and setRepeatMode below is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Whether the next PLAY of the paused track carries on where it paused (the default) or
     * starts it over. Each PLAY sets it back to true.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /**
     * Plays the given row of the playlist, -1 meaning its current row (or the first of its
     * playing order when it has none). The paused track resumes instead, unless setResumePlayback(false) came first.
     */
    private void play(int index) {
        if (playlist != null) {
            if (index == -1) {
                index = playlist.getCurrentIndex();
            }
            if (index == -1) {
                index = playlist.next(Playlist.AdvanceType.MANUAL);
            }
            // Resumes only when paused on the very row asked for and that row still holds the same
            // track. If, for example, a new playlist put another track at that row, playback
            // starts afresh.
            if (resumePlayback && playbackState == PlaybackState.Paused
                    && index == playlist.getCurrentIndex()
                    && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                // A paused player is still prepared, so it goes straight to Playing.
                player.start();
                setPlaybackState(PlaybackState.Playing);
            } else {
                playTrack(index);
            }
        }
        // Reset even when there is no playlist, so a setResumePlayback(false) is spent by the next
        // PLAY whatever that PLAY did.
        resumePlayback = true;
    }

    private void pause() {
        // Only Playing pauses. While Preparing, PAUSE has no effect, and the track starts once
        // prepared.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // A released player sends no callbacks, so nothing from the old track can follow the
        // Stopped state.
        releasePlayer();
        // Clearing the item before the state change makes the Stopped broadcast carry a null
        // CURRENT_ITEM.
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
    }

    /**
     * Starts the given row from its beginning: an asset from the playlist's folder, anything
     * else streamed from its address. The player calls back once it is prepared. A row the
     * playlist doesn't hold (such as -1) plays nothing.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An unknown row leaves the current player, item and state untouched.
        if (item == null) {
            return;
        }
        // Releasing also clears prepared, so position and duration read -1 until the new track is
        // ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before TRACK_CHANGED, with the new item already current.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // An asset path is relative to the playlist's folder when it has one. For example,
                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                // Closing the descriptor right after setDataSource is allowed, because the player
                // keeps its own reference to the file.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later through the listeners set
            // above.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A missing asset or a malformed address ends the same way as a player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Preparation leads straight into playback; there is no separate play step.
        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat mode: the same track again, the next one (in shuffled
     * order when shuffling, wrapping with ALL_TRACKS), or a stop after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = playlist.next(Playlist.AdvanceType.TRACK_ENDED);
        if (index == -1) {
            // A -1 from the playlist ends playback with a Stopped broadcast.
            stop();
        } else {
            // Counted only for tracks the service starts by itself; PLAY, NEXT and PREVIOUS never
            // add to it.
            autoRepeatCount++;
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * The current track can't be played: playback stops and the error is broadcast after the
     * Stopped state, so that a screen showing it as its title keeps it.
     */
    private void fail() {
        // The message is built before stop clears the current item, since the now-playing text
        // would then be empty.
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        stop();
        Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.ERROR");
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so prepared never outlives the player it
        // describes.
        prepared = false;
    }

    /**
     * Records the state, in the playlist too, and broadcasts it with the current item.
     */
    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the playlist so that anyone holding it sees the same state.
            playlist.playbackState = state;
        }
        Intent intent = new Intent("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.STATE_CHANGED");
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.STATE", state.name());
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.PLAYER_TYPE", playerType);
        // currentItem is null after stop, so a Stopped broadcast carries no item.
        intent.putExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
