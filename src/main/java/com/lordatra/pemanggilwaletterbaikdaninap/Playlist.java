/*
 * Holds a track list with its playing position and modes, and moves through it in sequential or
 * shuffled order. A list comes either from PlaylistBuilder, which turns parallel resource arrays
 * into AudioItems and draws a shuffle order, or from a PlaylistFile: load reads the saved JSON,
 * and the Playlist(PlaylistFile, ...) constructor unpacks it. write goes the other way through
 * toJson. next and previous map the current row to its position in the playing order and back, so
 * shuffleOrder and currentIndex must stay consistent with items.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its shuffle and repeat modes and its current track. A Playlist is shared
 * by the screen and the playback service, which use it on the main thread.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource {
        /** Built by the app from its track arrays. */
        AUTOMATIC
    }

    public enum AdvanceType {
        /** The user asked for the next track. */
        MANUAL,
        /** The player moves on because the current track ended. */
        TRACK_ENDED
    }

    public String name;
    public String id;
    public String title;
    public String description;
    public String subtitle;
    public String thumbnail;
    public int sortOrder;
    public String ownerClassName;
    /** The assets folder of the tracks; null or empty for the assets' root. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the list was built, in milliseconds since the epoch. */
    public long timestamp;
    public List<AudioItem> items;
    /** The rows of items in the order they play while shuffling. */
    public List<Integer> shuffleOrder;
    /** Never null: a new list is Stopped. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept at -1 or a valid row by setCurrentIndex, next and previous. It is not checked again
     * when items changes, because items is public.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a PlaylistFile has loaded. Everything comes from the file; the context and
     * flags are not consulted (the manager passes 0).
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // The file must have been loaded: data is null otherwise and this line throws
        // NullPointerException. load has already made sure the "playlist" object exists.
        JSONObject json = file.data.optJSONObject("playlist");
        // string() maps absent keys and JSON nulls to null. This matches toJson, where org.json's
        // put drops a key whose value is null.
        name = string(json, "name");
        id = string(json, "id");
        title = string(json, "title");
        description = string(json, "description");
        subtitle = string(json, "subtitle");
        thumbnail = string(json, "thumbnail");
        sortOrder = json.optInt("sortOrder");
        ownerClassName = string(json, "ownerClassName");
        folder = string(json, "folder");
        String value = string(json, "source");
        // valueOf throws IllegalArgumentException for a name that isn't a PlaylistSource, so a
        // file with an unknown source fails here instead of loading.
        source = value != null ? PlaylistSource.valueOf(value) : null;
        // Missing modes fall back to SEQUENTIAL and OFF; an unknown name throws.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        timestamp = json.optLong("timestamp");
        // Without an "items" array, items stays null and size() is 0.
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            items = new ArrayList<>(array.length());
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.id = string(item, "id");
                builder.uri = string(item, "uri");
                builder.title = string(item, "title");
                builder.description = string(item, "description");
                builder.artist = string(item, "artist");
                builder.album = string(item, "album");
                builder.year = string(item, "year");
                value = string(item, "type");
                builder.type = value != null ? AudioItem.TrackType.valueOf(value) : null;
                items.add(builder.build());
            }
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>(array.length());
            for (int index = 0; index < array.length(); index++) {
                // optInt turns a non-numeric entry into 0. An order whose length differs from the
                // items is ignored by isShuffled.
                shuffleOrder.add(array.optInt(index));
            }
        }
        // This is done last because setCurrentIndex checks the saved index against the items just
        // loaded; a saved index past their end becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    private static String string(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSONObject.NULL, so either one reads back
        // as null rather than as a string.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Mirrors the Playlist(PlaylistFile, ...) constructor key for key, so a key added here must
     * also be read there.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("subtitle", subtitle);
        json.put("thumbnail", thumbnail);
        json.put("sortOrder", sortOrder);
        json.put("ownerClassName", ownerClassName);
        json.put("folder", folder);
        json.put("source", source != null ? source.name() : null);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("timestamp", timestamp);
        // currentIndex is saved as a row of items, not as a position in the playing order.
        json.put("currentIndex", currentIndex);
        if (items != null) {
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("id", item.id);
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type != null ? item.type.name() : null);
                array.put(itemJson);
            }
            json.put("items", array);
        }
        if (shuffleOrder != null) {
            // The rows are kept in their shuffled order.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Whether this app's playlist goes through the playlist manager, being loaded, expanded and
     * saved as a file, rather than built on the screen from the resources.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are shared by the screen and the playback service without locks, so they may only
     * be used on the main thread.
     *
     * @throws IllegalStateException when called on another thread
     */
    public static void verifyState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are used on the main thread only");
        }
    }

    public int size() {
        // items may be null, for example after addTracks was given unusable arrays, and that
        // counts as an empty list.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * @return the item at index, or null when there is none
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the row of the current track, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Selects the row index; any index outside the list selects none (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test makes isCurrentIndex(-1) false even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns null when nothing is current, because getItem rejects -1.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Draws a new shuffled order of all the rows.
     */
    public void shuffle() {
        // Every row appears exactly once, so isShuffled accepts the order. With no items the order
        // is empty.
        int size = size();
        shuffleOrder = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            shuffleOrder.add(index);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The row played at position in the playing order: shuffleOrder while shuffling. */
    private int rowAt(int position) {
        // Example: with shuffleOrder [2, 0, 1], position 0 plays row 2; played sequentially,
        // position 0 is row 0.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** The position of row in the playing order, -1 for none. */
    private int positionOf(int row) {
        if (row == -1) {
            return -1;
        }
        // A row missing from shuffleOrder gives -1 here, so next then starts from the first
        // position of the order.
        return isShuffled() ? shuffleOrder.indexOf(row) : row;
    }

    private boolean isShuffled() {
        // The sizes must match, so an order drawn before items changed, or a loaded order of the
        // wrong length, falls back to sequential order until shuffle() runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null
                && shuffleOrder.size() == size();
    }

    /**
     * Moves to the next track of the playing order. A track that ended stays current under
     * ONE_TRACK; past the last track the order starts again under ALL_TRACKS only. With no
     * current track the first of the order is next.
     *
     * @return the new current row, or -1 when there is no next track (the current row is kept)
     */
    public int next(AdvanceType advanceType) {
        // An empty or null list has nothing to advance to, and currentIndex is left as it is.
        if (size() == 0) {
            return -1;
        }
        // Only an ended track repeats; MANUAL always moves on, even under ONE_TRACK.
        if (advanceType == AdvanceType.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return currentIndex;
        }
        // With no current track positionOf gives -1, so the first position is chosen. Example: 3
        // rows, order [2, 0, 1], current row 0: position 1 + 1 = 2, so row 1 plays. From row 1 the
        // position reaches 3, which gives -1 under OFF and row 2 again under ALL_TRACKS.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = rowAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the playing order. Before the first track the order wraps to
     * the last under ALL_TRACKS only.
     *
     * @return the new current row, or -1 when there is no previous track (the current row is
     * kept)
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // With no current track the position is -2. That wraps to the last of the order under
        // ALL_TRACKS and gives -1 otherwise; ONE_TRACK plays no part here.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = size() - 1;
        }
        currentIndex = rowAt(position);
        return currentIndex;
    }

    /**
     * Whether other describes the same list as this one: the same id and owner. It need not be
     * the same object, nor hold the same items or modes.
     */
    public boolean isSame(Playlist other) {
        // PlaylistBuilder(String, String) leaves ownerClassName null, so such lists match only
        // others whose owner is also null.
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * Builds a Playlist. Set the fields, add the tracks, then build(). Another thread may
     * cancel() a build that is running.
     */
    public static class PlaylistBuilder {

        public enum BuildState {
            IDLE, BUILDING, FINISHING, COMPLETE, CANCELLED
        }

        /**
         * volatile because cancel() may run on another thread while addTracks or build reads the
         * state.
         */
        public volatile BuildState state = BuildState.IDLE;
        public String id;
        public String title;
        public String description;
        public String subtitle;
        public String thumbnail;
        public int sortOrder;
        public String ownerClassName;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;

        /**
         * A builder for a list owned by the given screen.
         */
        public PlaylistBuilder(Context context) {
            // Only the class name is kept; the Context itself is not held.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One item per entry of the parallel arrays, whose types are TrackType names, then the
         * time stamp. When an array is missing or the lengths differ, items is null. A cancel
         * stops the adding before the time stamp.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            state = BuildState.BUILDING;
            // Any earlier items are dropped, even when the new arrays turn out to be unusable.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; index++) {
                    // Checked once per track, so a cancel leaves items holding the tracks added so
                    // far and leaves timestamp unchanged.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    // valueOf throws for a name that isn't a TrackType, which ends addTracks
                    // before the time stamp is set.
                    itemBuilder.type = AudioItem.TrackType.valueOf(types[index]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * The list of the fields set, with no current track and a shuffled order drawn.
         */
        public Playlist build() {
            // An earlier cancel keeps state CANCELLED, yet a Playlist is still built and returned;
            // isCancelled tells whether the build was cut short.
            if (!isCancelled()) {
                state = BuildState.FINISHING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.thumbnail = thumbnail;
            playlist.sortOrder = sortOrder;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // The list is copied, so later changes to the builder's list don't reach the playlist;
            // the AudioItems themselves are shared.
            playlist.items = items != null ? new ArrayList<>(items) : null;
            // The order is drawn whatever shuffleMode is, so switching to SHUFFLE later has a
            // valid order at once.
            playlist.shuffle();
            if (!isCancelled()) {
                state = BuildState.COMPLETE;
            }
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files. The manager's thread reads or writes it while
     * the main thread may set state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum FileState {
            IDLE, READING, LOADED, WRITING, SAVED, CANCELLED, ERROR
        }

        public volatile FileState state = FileState.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file: set by load and read by Playlist(PlaylistFile, ...). It stays null
         * until load parses a file.
         */
        private JSONObject data;

        public PlaylistFile() {
        }

        /**
         * A file to write the playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file of the app's files. A cancel while reading leaves state CANCELLED
         * and nothing loaded.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it can't be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The file is opened before the try, so a missing file throws FileNotFoundException
            // with state left at READING rather than ERROR.
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read: a cancel returns with nothing parsed, and finally
                    // still closes the stream.
                    if (isFinished()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is decoded at once as UTF-8, the same charset write uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                if (json.optJSONObject("playlist") == null) {
                    throw new JSONException("No playlist");
                }
                // getLong throws JSONException for a file without a timestamp, which also ends in
                // ERROR.
                timestamp = json.getLong("timestamp");
                data = json;
                // A cancel during parsing leaves data set but state CANCELLED.
                if (!isFinished()) {
                    state = FileState.LOADED;
                }
            } catch (JSONException e) {
                // Only parse errors reach ERROR; an IOException from reading passes through with
                // state left at READING.
                state = FileState.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // The stamp written to the file and the one kept in timestamp are the same value. out
            // is neither flushed nor closed here, so the caller must do both.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // playlist must be set through the PlaylistFile(Playlist) constructor; the
                // no-argument constructor leaves it null.
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * True only when the work was cut short by a cancel.
         */
        public boolean isFinished() {
            return state == FileState.CANCELLED;
        }
    }
}
