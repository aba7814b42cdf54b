/*
 * Loads one saved cache file on the IntentService worker thread, one request at a time. It
 * publishes the map through AudioCacheService so other code can fetch it by file name. The outcome
 * goes out as a local broadcast whose action ends in the result word, so receivers tell outcomes
 * apart by action.
 */
package com.midanor.ce;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file named by the intent's FILENAME into an AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read, CANCELLED when the service was stopped meanwhile. Every
 * result carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while onHandleIntent may still be reading, hence the
        // volatile flag; a map read after this point is not registered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // ERROR also covers a missing or empty FILENAME extra and any IOException from reading or
        // parsing.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap cacheMap = AudioCacheMap.readFrom(file);
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerMap(filename, cacheMap);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AudioCacheSaver.broadcast(this, "com.midanor.ce.AudioCacheLoader.broadcast." + result, intent);
    }
}
