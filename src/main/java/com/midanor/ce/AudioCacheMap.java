/*
 * Holds the cache state of each track, keyed by URI and guarded by the map's own monitor. Setters
 * create an item on first use through obtain and change it under the lock. After releasing the
 * lock they tell statusListener, and only when a value really changed. mergeFrom copies another
 * map's items in. writeTo and readFrom store the map as one JSON object keyed by URI.
 */
package com.midanor.ce;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, by key (the track's URI). Each change of an item is told to
 * statusListener; a cached file dropped by a merge is deleted and told to mapListener. The files
 * live in the cache directory, under names made from their keys. A map is written to and read
 * from a file as JSON. Its methods may be called from any thread.
 */
public class AudioCacheMap {

    /** Told when a file of the map has been deleted, or could not be. */
    public interface MapListener {
        /**
         * success is false when the file could not be removed; key and path are the item's values
         * at merge time.
         */
        void onDeleted(String key, String path, boolean success);
    }

    /** A map that stands for none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Both listeners are volatile because they are read outside the lock, on whichever thread made
     * a change or finished a delete.
     */
    volatile MapListener mapListener;
    volatile CacheServiceLink.Listener statusListener;

    /**
     * Guarded by this: every access happens in a synchronized method or block, and mergeFrom reads
     * another map's items under that map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the key's item, or an empty item for an unknown key. */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so they can read it without the lock while other threads keep
        // changing the stored item.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public final synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheItemState.NONE;
    }

    public final synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.available;
    }

    /**
     * The path of the key's file. A name that is no key gives the path a file of that name has in
     * the cache directory, so an item's fileName can be looked up as well.
     */
    public final synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filePath;
        }
        // With no item, a null or empty name gives "" rather than the cache directory itself.
        if (key == null || key.length() == 0) {
            return "";
        }
        return new File(getCacheDirectory(), key).getPath();
    }

    /** The directory of the cached files: "audio" in the external cache, else the internal one. */
    public final String getCacheDirectory() {
        Context context = AndromoApplication.getContext();
        if (context == null) {
            return "";
        }
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is the fallback; the directory itself is not created here.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, "audio").getPath();
    }

    /** A path in the cache directory named by a digest of the key, with the URI's extension. */
    public final String createFilePath(String key) {
        String name;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Signum 1 keeps the 16 digest bytes non-negative, and %032x pads to 32 hex digits, so
            // a digest that starts with zero bytes keeps its full length.
            name = String.format("%032x", new BigInteger(1, digest.digest(key.getBytes(UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5; this branch exists to satisfy the
            // checked exception.
            name = Integer.toHexString(key.hashCode());
        }
        // For example, a key ending in "/song.mp3" gives "<32 hex digits>.mp3", and a URI with no
        // extension gives the bare digest.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getCacheDirectory(), name).getPath();
    }

    public final void setPath(String key, String path) {
        CacheItem.CacheItemState state = null;
        // The state to report is captured inside the lock and the listener is called after the
        // lock is released, so listener code never runs while this map is locked.
        synchronized (this) {
            CacheItem item = obtain(key);
            // A null path is stored as "", so filePath never holds null; fileName is the last path
            // component, e.g. "/x/abc.mp3" gives "abc.mp3".
            String filePath = (path != null) ? path : "";
            if (!filePath.equals(item.filePath)) {
                item.filePath = filePath;
                item.fileName = new File(filePath).getName();
                state = item.state;
            }
        }
        notifyChanged(key, state);
    }

    public final void setStatus(String key, CacheItem.CacheItemState status) {
        CacheItem.CacheItemState state = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same state again leaves state null, so no notification is sent.
            if (item.state != status) {
                item.state = status;
                state = status;
            }
        }
        notifyChanged(key, state);
    }

    public final void setAvailable(String key, boolean available) {
        CacheItem.CacheItemState state = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.available != available) {
                item.available = available;
                state = item.state;
            }
        }
        notifyChanged(key, state);
    }

    public final void setProgress(String key, int progress) {
        CacheItem.CacheItemState state = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.progress != progress) {
                item.progress = progress;
                state = item.state;
            }
        }
        notifyChanged(key, state);
    }

    /**
     * Takes in the other map's items; where both hold a key, the other's item wins, except that
     * an available file of this map is kept when the other's item has none. An available file
     * of this map that the other's existing file replaces is deleted.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // The other map's items are copied under its own lock first, so the two maps' locks are
        // never held at the same time.
        Map<String, CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                final String key = entry.getKey();
                CacheItem theirs = entry.getValue();
                // The other's copy replaces this map's item right away; the old item is kept only
                // to carry over or clean up its file.
                CacheItem mine = items.put(key, theirs);
                // New keys, and keys whose old file was not available, simply take the other map's
                // item.
                if (mine == null || !mine.available) {
                    continue;
                }
                if (!theirs.available) {
                    // The other side has no usable file, so the old one is carried over. For
                    // example, theirs unavailable with path "" and mine available at "/c/a.mp3"
                    // ends available at "/c/a.mp3", with their state and progress.
                    theirs.available = true;
                    theirs.filePath = mine.filePath;
                    theirs.fileName = mine.fileName;
                } else if (!mine.filePath.equals(theirs.filePath) && mine.filePath.length() > 0
                        && new File(theirs.filePath).exists()) {
                    // Both are available at different paths and the other's file exists, so the
                    // old file is no longer referenced. It is deleted on a background task, and
                    // mapListener is read only when that finishes.
                    final String path = mine.filePath;
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean success) {
                            MapListener listener = mapListener;
                            if (listener != null) {
                                listener.onDeleted(key, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /** Writes the map to file as JSON, through a temporary file renamed over it; one writer at a time. */
    final synchronized void writeTo(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                // fileName is not written; readFrom derives it again from the path.
                object.put("state", item.state.name());
                object.put("available", item.available);
                object.put("path", item.filePath);
                object.put("progress", item.progress);
                json.put(entry.getKey(), object);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Writing to a sibling .tmp file and then renaming it means a failure during the write
        // leaves the previous file untouched.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
        // On failure the temporary file is removed, and the old file, if any, stays as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map written by writeTo. */
    static AudioCacheMap readFrom(File file) throws IOException {
        // The whole file is read into one buffer sized from its length; the loop repeats because
        // read may return fewer bytes than asked for.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int count;
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(data, UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject object = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name; the catch
                // below turns that into an IOException, as it does for malformed JSON.
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
                item.available = object.getBoolean("available");
                item.filePath = object.getString("path");
                item.fileName = new File(item.filePath).getName();
                item.progress = object.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file + ": " + e.getMessage(), e);
        }
        return map;
    }

    /**
     * Must be called with the lock held. It inserts a default item for an unknown key, so every
     * setter creates the key's entry even when no value changes.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheItemState state) {
        CacheServiceLink.Listener listener = statusListener;
        // A null state means nothing changed. The listener is read once into a local, so a
        // concurrent reassignment can't null it between the check and the call.
        if (state != null && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
