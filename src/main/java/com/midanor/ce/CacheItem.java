/*
 * Plain mutable record of one cached track: its download and playback state, whether its file is
 * in the cache, the file's name and path, and a saved playback position. copy() gives an
 * independent snapshot field by field.
 */
package com.midanor.ce;

/**
 * One entry of an AudioCacheMap: the state of a track's download or playback, whether its file
 * is in the cache, where the file is, and the playback position kept for it.
 */
public class CacheItem {

    /** The states a cached track goes through, from queueing its download to playing it. */
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemState state = CacheItemState.NONE;
    /** True once the file has been downloaded and not deleted since. */
    public boolean available;
    /** The file's name in the cache directory; empty while it has no file. */
    public String fileName = "";
    /** The file's full path; empty while it has no file. */
    String filePath = "";
    /** The playback position kept for the track. */
    int progress;

    /** Returns a new item with no file, not available, in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Changes to the copy's fields do not affect the original; the strings are immutable, so
     * sharing them is harmless.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.available = available;
        item.fileName = fileName;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
