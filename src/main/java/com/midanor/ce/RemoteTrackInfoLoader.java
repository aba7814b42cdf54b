/*
 * Fetches a remote track's artist, album and year with MediaMetadataRetriever off the main thread,
 * then passes the TrackInfo or null to the callback in onPostExecute.
 */
package com.midanor.ce;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (its http or https uri) in the background and hands them to
 * its callback on the main thread; null when the file's tags can't be read.
 */
final class RemoteTrackInfoLoader extends AsyncTask<String, Void, TrackInfo>
        implements TrackInfoTask {

    private final TrackInfoCallback callback;

    RemoteTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form takes a file path; a network uri needs the headers form.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.fromTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release sits in finally so the retriever is freed on both paths, and its own
                // failure is swallowed so it can't replace the result.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onResult(trackInfo);
    }
}
