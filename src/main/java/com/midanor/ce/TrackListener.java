/*
 * Lets a screen receive a stream's listener figures, or a failure code and then the empty info,
 * always ending in a call to onTrackInfoLoaded.
 */
package com.midanor.ce;

/**
 * Receives, on the main thread, what {@link StreamInfoLoader} made of a stream's listener page.
 * A failure is reported first with {@link #onTrackInfoError}, then {@link TrackInfo#empty()} is
 * delivered to {@link #onTrackInfoLoaded}, so the dialog opens either way.
 */
interface TrackListener {

    void onTrackInfoLoaded(TrackInfo trackInfo);

    /**
     * @param uri the stream's uri, as handed to the loader
     * @param errorCode one of the loader's {@code ERROR_*} codes
     */
    void onTrackInfoError(String uri, int errorCode);
}
