/*
 * Client-side view of the audio cache service, holding only the callback type through which state
 * changes of cache items are reported by key.
 */
package com.midanor.ce;

/**
 * What a client holds of the audio cache service. Its Listener hears each change of a cache
 * item's state.
 */
public interface CacheServiceLink {

    /** Told of every change of a cache item, with the item's key and its state after it. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
