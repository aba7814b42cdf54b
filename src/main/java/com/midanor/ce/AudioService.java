package com.midanor.ce;

/**
 * Placeholder so that Playlist and the playlist managers compile until the playback branch's
 * AudioService lands: on merge, take the playback branch's file whole.
 */
public class AudioService {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A running instance takes a newly loaded playlist (the real service does). */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A running instance takes a newly expanded playlist (the real service does). */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
