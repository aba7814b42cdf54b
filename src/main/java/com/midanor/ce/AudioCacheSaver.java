/*
 * Saves one registered cache map to private app storage on a worker thread and reports the outcome
 * as a local broadcast whose action ends in the result word. The broadcast repeats the request's
 * extras so the receiver can match the reply to its request. The static helpers are shared:
 * AudioCacheLoader and AudioCacheUpdater use broadcast, and AudioCacheUpdater uses the same
 * notification.
 */
package com.midanor.ce;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under the intent's FILENAME to the app file of that name,
 * then broadcasts SAVED, or ERROR when there is no such map or the file can't be written, or
 * CANCELLED when the service was stopped before writing. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The loader and updater read the file name from this same extra.
     */
    static final String EXTRA_FILENAME = "com.midanor.ce.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a service that writes a cache file in the foreground. */
    static Notification fileNotification(Context context) {
        // setOnlyAlertOnce stops a repeated post of this notification from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** Broadcasts action locally with the request's extras. */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id is the same one AudioCacheUpdater uses, so the two services show a
        // single notification slot rather than two.
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or unregistered name finds no map, which gives ERROR; no file is written in that
        // case.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try {
                    // getFileStreamPath points into the app's private files directory, where
                    // AudioCacheLoader and AudioCacheUpdater look for the same name.
                    cacheMap.writeTo(getFileStreamPath(filename));
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        broadcast(this, "com.midanor.ce.AudioCacheSaver.broadcast." + result, intent);
    }
}
