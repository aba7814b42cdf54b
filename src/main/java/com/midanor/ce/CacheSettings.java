/*
 * Static helpers that read the cache switches from the default SharedPreferences and combine them
 * with whether external storage is mounted, so callers get one yes-or-no answer.
 */
package com.midanor.ce;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The audio cache's settings, read from the app's default preferences, together with the state
 * of the storage that holds the cache directory.
 */
public final class CacheSettings {

    /** Preference key: whether tracks may be downloaded into the cache (default on). */
    private static final String KEY_ENABLED = "audio_cache_enabled";
    /** Preference key: whether queued downloads are started again by themselves (default on). */
    private static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";

    private CacheSettings() {
    }

    /** True when caching is switched on and the external storage is mounted and writable. */
    public static boolean isEnabled() {
        SharedPreferences preferences = getPreferences();
        // With no application context there are no preferences, and caching counts as off.
        return preferences != null && preferences.getBoolean(KEY_ENABLED, true)
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when caching is enabled and queued downloads may restart by themselves. */
    public static boolean isAutoDownloadEnabled() {
        SharedPreferences preferences = getPreferences();
        // isEnabled runs first and is false without preferences, so getBoolean is only reached
        // when preferences were found.
        return isEnabled() && preferences.getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    private static SharedPreferences getPreferences() {
        // The context comes from the application class's static accessor and may be null.
        Context context = AndromoApplication.getContext();
        return (context != null) ? PreferenceManager.getDefaultSharedPreferences(context) : null;
    }
}
