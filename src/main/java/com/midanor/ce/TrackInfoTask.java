package com.midanor.ce;

/**
 * A running track info loader, as the screens hold it: cancelling it means its callback or
 * listener is never called.
 */
interface TrackInfoTask {

    /** As {@link android.os.AsyncTask#cancel(boolean)}, which every loader inherits. */
    boolean cancel(boolean mayInterruptIfRunning);
}
