/*
 * Handles one request at a time on the IntentService worker thread. It reuses the registered map
 * when there is one, so that map's statusListener hears each change. Otherwise it works on a
 * detached map loaded from disk, or a new one, which has no listeners.
 */
package com.midanor.ce;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. For SET_DOWNLOADED it
 * marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else
 * the one in the file, else a new one), writes that map to the file and broadcasts SAVED; ERROR
 * when that fails, CANCELLED when the service was stopped first. Every result carries the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no broadcast at all.
        if (!"com.midanor.ce.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.midanor.ce.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.midanor.ce.extra.KEY");
        String path = intent.getStringExtra("com.midanor.ce.extra.PATH");
        String result = "ERROR";
        // PATH is not checked here; setPath stores a null PATH as "".
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // A file that exists but can't be parsed throws IOException, which ends in
                    // ERROR with nothing written.
                    cacheMap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // The path is set before the item is marked available and then DOWNLOADED;
                    // each setter notifies on its own.
                    cacheMap.setPath(key, path);
                    cacheMap.setAvailable(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                    // When the map is the registered one, the lock in writeTo keeps this write
                    // from interleaving with another write of the same map.
                    cacheMap.writeTo(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "com.midanor.ce.AudioCacheUpdater.broadcast." + result, intent);
    }
}
