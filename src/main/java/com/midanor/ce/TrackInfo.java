/*
 * Holds either a file's tags or a stream's listener figures in one immutable type. Each of the two
 * constructors sets its own fields and leaves the others empty or zero. fromTags builds the file
 * form from a MediaMetadataRetriever, the stream loader uses the seven-argument form, and empty()
 * returns one shared instance that callers test with ==.
 */
package com.midanor.ce;

import android.media.MediaMetadataRetriever;

/**
 * What the track info dialog shows of a track: the tags of a file (artist, album, year), or the
 * figures a live stream's server gives on its listener page (status, listeners, bitrate and the
 * title now playing). The stream loader delivers {@link #empty()} when it got nothing (the file
 * loaders deliver null), and the screens compare it by reference.
 */
final class TrackInfo {

    /**
     * Built with the tag constructor, so its strings are empty and its figures 0. It means "no
     * info" only through its identity.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "");

    /** Tags of a file; empty strings for a stream or a missing tag. */
    final String artist, album, year;

    /** 0 when the stream's source is offline, anything else when it is online. */
    final int status;
    final int currentListeners, uniqueListeners, peakListeners, maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String nowPlaying;

    /** A file's tags; a null tag is kept as an empty string. */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.status = 0;
        this.currentListeners = 0;
        this.uniqueListeners = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.bitrate = 0;
        this.nowPlaying = "";
    }

    /** A stream's figures, in the order of the server's listener page. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String nowPlaying) {
        this.artist = "";
        this.album = "";
        this.year = "";
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    /** The shared instance that stands for "no info". */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** Reads artist, album and year from a retriever whose data source is set. */
    static TrackInfo fromTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for an absent tag, which the constructor turns into an empty
        // string.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** The title the stream is playing now; empty when the server gave none. */
    String getNowPlaying() {
        return nowPlaying;
    }
}
