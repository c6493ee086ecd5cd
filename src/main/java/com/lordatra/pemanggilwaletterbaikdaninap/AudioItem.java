/*
 * Immutable description of one track. It is built through the public-field Builder and copied
 * field by field as a Parcelable. There are two kinds of sameness. equals compares every field,
 * while isSame compares only the kind and the normalized address, so a retitled copy of a track
 * still matches. The type tests (isAsset, isWebUrl, isCacheable) decide how a track is opened and
 * whether it may be downloaded.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. The names are the values of the track-types array.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file at a web URL, played as a stream and cacheable. */
        REMOTE_FILE,
        /** A live stream at a web URL: it has no end and can't be cached or set as a sound. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Fields to set before build(). Each one becomes the field of the same name.
     */
    public static class Builder {
        /**
         * Nothing is checked at build(), so any field left unset is null in the item.
         */
        public String id;
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public TrackType type;

        public AudioItem build() {
            return new AudioItem(id, uri, title, description, artist, album, year, type);
        }
    }

    /**
     * All fields are null, so its hashCode is 0 and isSame matches it only with itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null, null);

    public final String id;
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    private AudioItem(String id, String uri, String title, String description, String artist,
                      String album, String year, TrackType type) {
        this.id = id;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * The shared item with no fields set, standing for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the URI is an http or https address.
     */
    public boolean isWebUrl() {
        // An item without an address is never a web URL.
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only a web file can be downloaded into the cache: not an asset, not a live stream.
     */
    public boolean isCacheable() {
        // A null type is never cacheable, even with a web address.
        return type != null && !type.isLiveStream() && isWebUrl();
    }

    /**
     * Whether a and b are the same track: the same kind at the same address, whatever their
     * titles or tags. Two nulls are the same; a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The same reference, including both null, is the same track.
        if (a == b) {
            return true;
        }
        // A missing address or a different kind makes them differ, so two items without a uri
        // match only when they are one object.
        if (a == null || b == null || a.type != b.type || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * One written form for an address: trimmed, with "." and ".." segments resolved and the
     * default port of http (80) or https (443) dropped. A string that is not a URI comes back
     * trimmed; null comes back null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String trimmed = uri.trim();
        try {
            // normalize resolves "." and ".." path segments but leaves the case and any port as
            // written.
            URI parsed = new URI(trimmed).normalize();
            String scheme = parsed.getScheme();
            int port = parsed.getPort();
            // The host check keeps URIs with no host, such as a relative path, out of the rebuild.
            if (scheme != null && parsed.getHost() != null
                    && ((port == 80 && "http".equalsIgnoreCase(scheme))
                    || (port == 443 && "https".equalsIgnoreCase(scheme)))) {
                // Port -1 leaves the port out of the rebuilt string; the user info, path, query
                // and fragment carry over.
                parsed = new URI(scheme, parsed.getUserInfo(), parsed.getHost(), -1,
                        parsed.getPath(), parsed.getQuery(), parsed.getFragment());
            }
            return parsed.toString();
        } catch (URISyntaxException e) {
            // A string that does not parse, such as one with a space inside, is compared as the
            // trimmed text.
            return trimmed;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two entries for one track with different titles are not
        // equal; isSame compares tracks instead.
        return ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri keeps the hash consistent with equals, because equal items always
        // share their uri.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type goes as its constant name, or null when unset.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            // Fields are read in exactly the order writeToParcel writes them; changing the order
            // on either side shifts every value.
            builder.id = in.readString();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            String type = in.readString();
            // A null name gives a null type; a name that matches no constant makes valueOf throw.
            builder.type = type != null ? TrackType.valueOf(type) : null;
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
