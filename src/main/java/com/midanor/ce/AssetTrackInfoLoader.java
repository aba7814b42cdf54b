/*
 * Runs MediaMetadataRetriever over a slice of an asset file on a background thread and delivers
 * the parsed TrackInfo to a TrackInfoCallback on the main thread.
 */
package com.midanor.ce;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset file in the background and hands them to its callback on the main
 * thread; null when the file's tags can't be read. The descriptor given to {@code execute} is
 * closed when done.
 */
final class AssetTrackInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackInfoTask {

    private final TrackInfoCallback callback;

    AssetTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Any descriptors after the first are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor covers a slice of a larger
            // file, not a whole file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.fromTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs whether or not reading succeeded; the catch also covers the IOException
                // that release may declare.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing more to free.
            }
            try {
                descriptor.close();
            } catch (IOException | RuntimeException ignored) {
                // Closed or not, the tags are read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onResult(trackInfo);
    }
}
