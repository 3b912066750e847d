/*
 * Immutable set of six tag strings, made only through its Builder, whose setters turn null into ""
 * so no field is ever null. A reader of tags sets the tags it found and calls build. The shared
 * instance from empty() has every field "" and stands for tags that could not be read.
 */
package com.mivorio.dev27966.app206587;

/** The tags of a track; a missing tag is "". */
public final class TrackInfo {
    /**
     * Built from an untouched builder, so every field is ""; equals isn't overridden, so this
     * instance matches only by identity.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The info of a track whose tags could not be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Collects the tags; a null tag is kept as "". */
    public static final class Builder {
        private String title = "";
        private String artist = "";
        private String album = "";
        private String year = "";
        private String duration = "";
        private String genre = "";

        private static String orEmpty(String value) {
            return value != null ? value : "";
        }

        public Builder setTitle(String title) {
            this.title = orEmpty(title);
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = orEmpty(artist);
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = orEmpty(album);
            return this;
        }

        public Builder setYear(String year) {
            this.year = orEmpty(year);
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = orEmpty(duration);
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = orEmpty(genre);
            return this;
        }

        /**
         * Each call copies the builder's current values into a new instance, so later setter calls
         * leave the TrackInfo objects already built unchanged.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
