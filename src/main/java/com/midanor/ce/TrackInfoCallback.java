/*
 * Is called once by a finished file loader with its tags or null; a loader cancelled before it
 * finishes never calls it.
 */
package com.midanor.ce;

/** Receives, on the main thread, the tags a file loader read, or null when it read none. */
interface TrackInfoCallback {

    void onResult(TrackInfo trackInfo);
}
