/*
 * Holds one track's address, text fields and TrackType, and moves it between screens and services
 * as a parcel. TrackType.parse reads type names from resource arrays, falling back to FILE.
 * isSameAs and areSame decide identity from URL, type and title only, and an item without a URL
 * never matches. writeToParcel and CREATOR must stay in step, field for field.
 */
package com.mivorio.dev27966.app206587;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: where it is, what it is called and what kind of track it is.
 * It is Parcelable (and not Serializable, which would make putExtra ambiguous) so that screens can
 * keep it in their saved state and hand it to services.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the playlists' {@code _track_types} arrays name it (in any case):
     * "asset", "file", "stream" or "feed".
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file on a web server, which can be streamed or downloaded. */
        FILE,
        /** A live stream on a web server. */
        STREAM,
        /** An RSS feed whose items' enclosures become the tracks when the playlist is expanded. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Whether expanding the playlist replaces this track with the tracks it lists. */
        public boolean isExpandable() {
            return this == FEED;
        }

        /** The type a resource array names; a name it does not know gives FILE. */
        static TrackType parse(String name) {
            try {
                // Trimming and upper-casing with Locale.ROOT lets " Stream " match STREAM in any
                // locale; a null name or an unknown one such as "podcast" throws and ends up as
                // FILE.
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    /** An asset path relative to the playlist's folder, or a web address. */
    public String url;
    public String title;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned or read
     * from a parcel.
     */
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item with no URL, which is the same as no item, itself included. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Whether the track is audio on a web server (a file or a live stream). */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    /** Whether the URL means something outside the app, so that a shared text may carry it. */
    public boolean hasShareableUrl() {
        return !isAsset() && !TextUtils.isEmpty(url);
    }

    /** The same track: the same URL, kind and title. An item without a URL is no track. */
    public boolean isSameAs(AudioItem other) {
        // Artist, album, year and description are ignored; TextUtils.equals counts two null titles
        // as equal.
        return other != null && url != null && url.equals(other.url)
                && trackType == other.trackType && TextUtils.equals(title, other.title);
    }

    /** {@link #isSameAs} for items that may be null; null is the same as nothing. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item gives false, and a null second one fails inside isSameAs, so the
        // result is false if either is null.
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here is the order CREATOR reads: url, title, artist, album, year,
        // description, then type.
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // Storing the type by name() lets CREATOR restore it with valueOf.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates arguments left to right, so description is read before the type name,
            // matching the write order.
            AudioItem item = new AudioItem(url, title, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
