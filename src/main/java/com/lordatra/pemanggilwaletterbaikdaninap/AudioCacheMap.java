/*
 * Keeps one CacheItem per audio URI and answers the CacheStore questions about it: whether a track
 * is cached, where it is stored, and its download status and progress. readFrom and writeTo share
 * one binary layout. It holds a count, then for each entry the URI, path, cached flag, status name
 * and progress. The same layout serves the file and, wrapped as a byte array, the parcel. Setters
 * create an entry on first use through item, while getters fall back to CacheItem.empty() without
 * adding one. Only status changes reach the listener.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.lordatra.pemanggilwaletterbaikdaninap.CacheItem.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache kept in memory, keyed by audio URI. It is parceled to the saver and back from the
 * loader, and written to the cache file; the listener stays behind. The screen's CacheStateTask
 * works on it from a background thread, hence the synchronized methods.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One instance is shared by every user of EMPTY, so any setter called on it changes it for all
     * of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The parcel holds one byte array in the writeTo layout. A malformed array
                // surfaces as IllegalStateException, because createFromParcel cannot throw
                // IOException.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Guarded by this map's monitor: every method that touches it is synchronized or goes through
     * getItem.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Reads a map written by writeTo.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count comes first. A count of 0 or less reads no entries and gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.isCached = in.readBoolean();
            // A status name that matches no Status constant makes valueOf throw
            // IllegalArgumentException rather than IOException.
            item.status = Status.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    /**
     * Entries are written in HashMap order, which can differ between two equal maps; readFrom does
     * not depend on that order.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.isCached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * The parcel carries the bytes writeTo makes, so there is one format for both.
     */
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Writing to an in-memory stream does not raise IOException in practice; the catch only
        // satisfies DataOutputStream's signature.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The entry of audioUri, created if the map doesn't hold it yet.
     */
    private synchronized CacheItem item(String audioUri) {
        // Unlike getItem, this inserts the entry, so contains turns true after any setter call for
        // the URI.
        CacheItem item = items.get(audioUri);
        if (item == null) {
            item = new CacheItem();
            items.put(audioUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String audioUri) {
        CacheItem item = items.get(audioUri);
        // An unknown URI gets CacheItem.empty() and is not added, so contains still answers false
        // for it.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The app's own folder on external storage, which needs no permission to write.
     */
    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lordatra.pemanggilwaletterbaikdaninap/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String audioUri, int progress) {
        item(audioUri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String audioUri, int progress, Status status) {
        // Progress is stored before the status, so a listener reacting to the status change
        // already reads the new progress.
        setProgress(audioUri, progress);
        setStatus(audioUri, status);
    }

    @Override
    public synchronized void setStatus(String audioUri, Status status) {
        item(audioUri).status = status;
        // The listener runs while this map's lock is held, on whichever thread called setStatus.
        if (listener != null)
            listener.onStatusChanged(audioUri, status);
    }

    @Override
    public synchronized void setPath(String audioUri, String cachedPath) {
        item(audioUri).path = cachedPath;
    }

    @Override
    public synchronized void setCached(String audioUri, boolean cached) {
        item(audioUri).isCached = cached;
    }

    @Override
    public synchronized boolean contains(String audioUri) {
        return items.containsKey(audioUri);
    }

    @Override
    public boolean isCached(String audioUri) {
        // Read through getItem, so an unknown URI answers with the empty item's value and is not
        // added.
        return getItem(audioUri).isCached;
    }

    @Override
    public Status getStatus(String audioUri) {
        return getItem(audioUri).status;
    }

    @Override
    public String getPath(String audioUri) {
        return getItem(audioUri).path;
    }

    /**
     * A name unique to the URI (its hash), keeping the URI's file extension so the player can
     * tell the format.
     */
    @Override
    public String getFileName(String audioUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(audioUri);
        // Hex of the whole URI's hashCode. For example, a URI ending in song.mp3 gives the hex
        // hash followed by .mp3.
        String name = Integer.toHexString(audioUri.hashCode());
        // A URL without an extension gives an empty extension from MimeTypeMap, and then the bare
        // hex name is used.
        return (extension == null || extension.length() == 0) ? name : name + "." + extension;
    }

    @Override
    public String createPath(String audioUri) {
        // Only builds the path string; the folder is not created here.
        return new File(getCacheFolder(), getFileName(audioUri)).getPath();
    }
}
