/*
 * Holds a track list with a current index and walks it in sequential or shuffled order under a
 * repeat mode; moveToNext and moveToPrevious turn the current index into a position in play order,
 * step, and map back. PlaylistExpander builds a Playlist from resource string arrays, or by
 * reading m3u or pls files from assets or HTTP and parsing them into tracks; cancel() can come
 * from another thread and stops the work through volatile flags and the shared connection. build()
 * is meant to follow expand(). Store writes a playlist and its save time as JSON to the app's
 * private files and rebuilds it, with a volatile state another thread may set to CANCELLED. The
 * comparison helpers share one lazily prepared static collator.
 */
package com.midanor.ce;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of {@link AudioItem}s with a current track, a play order (sequential or
 * shuffled) and a repeat mode. Indexes always refer to the list as built; shuffling changes only
 * the order in which {@link #moveToNext} and {@link #moveToPrevious} visit them.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Whether expansion replaces playlist entries (m3u, pls) by the tracks they list
     * (AUTOMATIC) or keeps them as written (NONE).
     */
    public enum ExpandMode { NONE, AUTOMATIC }

    /** Why the current track changes: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist for drawing shuffle orders.
     */
    private static final Random RANDOM = new Random();

    /** Compares titles in {@link #matches}; set up by {@link #prepareCompare()}. */
    private static Collator collator;

    /** Identifies the playlist across loads and expansions; by default its name. */
    public String id;
    /** A path-like name, such as "Audio259393/playlist_1"; its folder part is the audio folder. */
    public String name;
    public String title;
    public String author;
    public String description;
    public String comment;
    public String coverImage;
    public String language;
    /** Assets folder that asset uris are relative to ("" when they are relative to the root). */
    public String audioFolder;
    /** Class name of the screen that shows this playlist (the notification opens it). */
    public String ownerClassName;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.NONE;
    /** The player's state for this playlist; a loaded or built playlist starts Stopped. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is stored as is; build() hands it a fresh ArrayList.
     */
    private final List<AudioItem> items;
    /** Shuffled play order, a permutation of the indexes; null until {@link #shuffle()}. */
    private int[] order;
    /**
     * An index into items, never into order; kept at -1 or a valid index by the constructor,
     * setCurrentIndex and the moves.
     */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Derived from the name: "Audio259393/playlist_1" gives "Audio259393". Store.fromJson may
        // overwrite it with the saved value.
        this.audioFolder = folderOf(name);
        // A list with tracks starts at its first one; -1 means no track.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static String folderOf(String name) {
        // Text before the last slash: "a/b/c" gives "a/b". A null name, a name with no slash, or
        // one whose only slash is at position 0 gives "".
        int slash = (name != null) ? name.lastIndexOf('/') : -1;
        return (slash > 0) ? name.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns the item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Index of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; -1 clears it, any other invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            // An out-of-range index such as size() leaves the current track unchanged rather than
            // clearing it.
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The current track, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of the item at index, or null when the index is out of range. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** First index whose item {@link AudioItem#matches matches} item, or -1. */
    public int indexOf(AudioItem item) {
        // Linear scan, so with duplicate matches the earliest index wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** First index whose item has this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so indexOfUri(null) gives -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new random play order holding every track once, the current track (if any) first,
     * so the others all follow it before the end is reached.
     */
    public void shuffle() {
        int n = items.size();
        // An empty list gets an empty order.
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position from the end swaps with a random one in 0..i, so every
        // permutation is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The isValidIndex test in the loop condition skips this step when there is no current
        // track. Otherwise the current index swaps into position 0: order {2,0,1} with current 1
        // finds it at position 2, which takes 2, and position 0 takes 1, giving {1,0,2}.
        for (int i = 0; isValidIndex(currentIndex) && i < n; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /** The order moves follow: the shuffled one in SHUFFLE mode (drawn when missing), else null. */
    private int[] playOrder() {
        if (mode != PlaylistMode.SHUFFLE) {
            return null;
        }
        // Drawn again when missing or sized for a different track count, for example after a load
        // that dropped the saved order, so positions never run past the list.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private static int positionOf(int index, int[] order) {
        // Without a shuffled order, position and index are the same number; with one, the index is
        // looked up and -1 returned when absent.
        if (order == null) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Without a current track it moves to the first one.
     * A track that ends (AUTOMATIC) under ONE_TRACK stays current. Past the last track it wraps to
     * the first under ALL_TRACKS; otherwise it stays on the last.
     *
     * @return true when there is a track to play now, false when the end was reached (or the list
     *         is empty) and the current index did not change
     */
    public boolean moveToNext(AdvanceType type) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int[] order = playOrder();
        if (currentIndex == -1) {
            // With no current track, play starts at the head of play order: index 0, or the first
            // shuffled index.
            currentIndex = (order == null) ? 0 : order[0];
            return true;
        }
        // ONE_TRACK only holds on automatic advances; a MANUAL next still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Steps in play-order positions, then maps back to an index: order {3,0,2,1} with current
        // 2 is at position 2, so position 3 makes order[3] = 1 current.
        int position = positionOf(currentIndex, order) + 1;
        if (position >= n) {
            // At the end, with n = 4 and position 4, ALL_TRACKS wraps to position 0; OFF and
            // ONE_TRACK return false and the last track stays current.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = (order == null) ? position : order[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last under
     * ALL_TRACKS, otherwise it stays on the first. Without a current track it moves to the first.
     *
     * @return true when the current index changed
     */
    public boolean moveToPrevious() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int[] order = playOrder();
        if (currentIndex == -1) {
            currentIndex = (order == null) ? 0 : order[0];
            return true;
        }
        // Sequential with current 0 gives position -1, which wraps to n - 1 under ALL_TRACKS and
        // otherwise returns false with the index unchanged. ONE_TRACK has no effect here.
        int position = positionOf(currentIndex, order) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = n - 1;
        }
        currentIndex = (order == null) ? position : order[position];
        return true;
    }

    /** True when other is the same playlist (same id), whatever its tracks or order. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id makes it false for every other playlist, including one with the same null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when other is a Playlist with the same id, {@link #hasSameTracks the same tracks} and
     * the same current track; play order and modes are not compared.
     */
    public boolean matches(Object other) {
        // hasSameTracks only runs after the ids agree, so unrelated playlists are rejected before
        // the per-track loop.
        return (other instanceof Playlist) && isSamePlaylist((Playlist) other) && hasSameTracks((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex;
    }

    /** True when other holds the same tracks in the same shuffled play order (or neither has one). */
    public boolean hasSameOrder(Playlist other) {
        return other != null && hasSameTracks(other) && Arrays.equals(order, other.order);
    }

    /**
     * Same tracks at the same indexes: uri and type equal, titles equal to the collator, so
     * composed and decomposed accents agree.
     */
    private boolean hasSameTracks(Playlist other) {
        if (other.size() != size()) {
            return false;
        }
        // The static field is read once into a local and prepared on first use, so the whole loop
        // uses one collator even if prepareCompare runs meanwhile.
        Collator c = collator;
        if (c == null) {
            prepareCompare();
            c = collator;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i), b = other.items.get(i);
            // Types are enum constants, compared by identity. String.valueOf lets null uris or
            // titles be compared without throwing, two nulls counting as equal.
            if (a.type != b.type || !String.valueOf(a.uri).equals(String.valueOf(b.uri))
                    || c.compare(String.valueOf(a.title), String.valueOf(b.title)) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Sets up the collator {@link #matches} uses for the current default locale. */
    public static synchronized void prepareCompare() {
        Collator c = Collator.getInstance();
        // IDENTICAL strength with canonical decomposition makes only canonically equivalent
        // strings equal, such as é as one code point or as e plus a combining accent; case and
        // accent differences still count.
        c.setStrength(Collator.IDENTICAL);
        c.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // Assigned under the class lock, so concurrent calls don't interleave their setup.
        collator = c;
    }

    /**
     * True when the track arrays hold a playlist entry (type "playlist" with a file), which the
     * manager has to expand; false for a plain list that can be built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array; a playlist-typed entry with an empty file name does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist. The screen side takes the resource arrays as they are
     * ({@link #setTracks}); the manager side ({@link #expand}) replaces each playlist entry by the
     * tracks its m3u or pls file lists, read from the assets or over HTTP, blocking until done
     * or {@link #cancel() cancelled}.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String comment;
        public String coverImage;
        public String language;
        public String ownerClassName;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Defaults to AUTOMATIC here, unlike Playlist's NONE, so expand replaces playlist entries
         * unless told otherwise; build copies the value onto the playlist.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        /**
         * Null for the manager-side constructor, in which case read falls back to
         * AndromoApplication's context.
         */
        private final Context context;
        /**
         * Accumulates across setTracks and expand calls; build() copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are written by the thread running expand, and cancelled by whoever calls
         * cancel(), while others read them, so all are volatile.
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The HTTP connection in flight, published so cancel() can disconnect it from another
         * thread; read clears it when done.
         */
        private volatile HttpURLConnection connection;

        /** Screen side: the id is taken from the name at {@link #build()}. */
        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /** Manager side: assets are read through the application context. */
        public PlaylistExpander(String id, String name) {
            this.context = null;
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks the four string-array resources list, without expanding anything. */
        public PlaylistExpander setTracks(Context ctx, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            // The files array sets the track count; shorter titles, descriptions or types arrays
            // give "" for the missing entries through at.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromString(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the parallel arrays; under AUTOMATIC each playlist entry is
         * replaced by the tracks its file lists. Blocks. An entry that cannot be read makes
         * {@link #build()} return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Set first, so isPending turns false as soon as expansion starts, even if it then
            // fails.
            started = true;
            running = true;
            try {
                // Checked before each entry. After a cancel, entries already added stay in items,
                // but build() returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.Type.fromString(at(trackTypes, i)));
                    // Non-playlist entries, and every entry when expandMode is NONE, are kept as
                    // written.
                    if (item.type != AudioItem.Type.PLAYLIST || expandMode != ExpandMode.AUTOMATIC) {
                        items.add(item);
                        continue;
                    }
                    try {
                        String text = read(item);
                        // A cancel during read can leave partial text, so it is not parsed.
                        if (!cancelled) {
                            parse(item, text);
                        }
                    } catch (IOException e) {
                        // A read error marks failed and stops, so build() returns null. After a
                        // cancel the error comes from the disconnect, and the loop instead ends on
                        // its cancelled check.
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                            return this;
                        }
                    } catch (RuntimeException e) {
                        // cancel()'s disconnect() from another thread can make the JDK's
                        // connection throw this (e.g. a NullPointerException) mid-request.
                        if (!cancelled) {
                            throw e;
                        }
                    }
                }
            } finally {
                // Cleared on every exit, including the failed return and a rethrown exception.
                running = false;
            }
            return this;
        }

        private static String at(String[] array, int i) {
            // A null array, or an index past its end, reads as "", which lets the parallel arrays
            // differ in length.
            return (array != null && i < array.length) ? array[i] : "";
        }

        /** Reads an entry's file: over HTTP for a web link, else from the assets' audio folder. */
        private String read(AudioItem entry) throws IOException {
            InputStream in;
            if (entry.isWebLink()) {
                HttpURLConnection c = (HttpURLConnection) new URL(entry.uri).openConnection();
                // Connect and read each wait at most 15 seconds before throwing.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                connection = c;
                // Checked after publishing the connection: a cancel that ran before the connection
                // was set had nothing to disconnect, and this catches it before the request.
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                // Any status outside 200–299 fails the entry; 404 / 100 is 4.
                if (c.getResponseCode() / 100 != 2) {
                    c.disconnect();
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + entry.uri);
                }
                in = c.getInputStream();
            } else {
                Context ctx = (context != null) ? context : AndromoApplication.getContext();
                if (ctx == null) {
                    throw new IOException("no context to read asset " + entry.uri);
                }
                // Asset uris are relative to the playlist's folder: name "Audio1/list" with uri
                // "a.m3u" opens "Audio1/a.m3u".
                String folder = folderOf(name);
                in = ctx.getAssets().open(folder.isEmpty() ? entry.uri : folder + "/" + entry.uri);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Stops early on cancel and returns what was read so far.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
                // Cleared in finally, so a later cancel does not disconnect a request that has
                // already finished.
                connection = null;
            }
        }

        /**
         * Adds the tracks a pls or m3u text lists. Relative entries are resolved against the
         * playlist's address (web) or folder (assets). A web entry whose length is given as
         * negative is a live stream, any other a remote file; an asset playlist lists assets.
         * A listed track without a title takes the entry's.
         */
        private void parse(AudioItem entry, String text) throws IOException {
            List<String[]> tracks = new ArrayList<>(); // {file, title, length}
            // Drops a leading byte order mark so the "[playlist]" test and the first line are read
            // as written.
            text = text.replaceFirst("^\uFEFF", "");
            // Splits on \r\n, \n or a lone \r.
            String[] lines = text.split("\r?\n|\r");
            // PLS is recognised by a leading [playlist] header, in any case; any other text is
            // read as M3U.
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                // Groups fields by their number; TreeMap keeps tracks in numeric order, so File2
                // comes before File10 whatever the line order.
                TreeMap<Integer, String[]> byNumber = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    String key = (eq > 0) ? line.substring(0, eq).trim().toLowerCase() : "";
                    String field = key.replaceAll("\\d+$", "");
                    // A key needs a name and trailing digits: "file3" gives field "file" and
                    // number 3, while "numberofentries", a bare "3" and lines without "=" are
                    // skipped.
                    if (field.length() == key.length() || field.isEmpty()) {
                        continue;
                    }
                    int number = Integer.parseInt(key.substring(field.length()));
                    String[] track = byNumber.get(number);
                    if (track == null) {
                        byNumber.put(number, track = new String[3]);
                    }
                    String value = line.substring(eq + 1).trim();
                    // Other numbered fields are grouped but ignored.
                    if ("file".equals(field)) {
                        track[0] = value;
                    } else if ("title".equals(field)) {
                        track[1] = value;
                    } else if ("length".equals(field)) {
                        track[2] = value;
                    }
                }
                // A number with a title or length but no file leaves track[0] null, and that track
                // is dropped below.
                tracks.addAll(byNumber.values());
            } else {
                String title = null, length = null;
                for (String line : lines) {
                    line = line.trim();
                    // An #EXTINF line sets length and title for the next uri line only; both are
                    // reset once that line is used.
                    if (line.toUpperCase().startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1 tvg-logo=...,Title": the length is the first word
                        length = line.substring(8, (comma > 0) ? comma : line.length()).trim().split("\\s+")[0];
                        // Without a comma the title stays null, and the entry's title is used
                        // later.
                        title = (comma > 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(new String[] {line, title, length});
                        title = null;
                        length = null;
                    }
                }
            }
            for (String[] track : tracks) {
                if (track[0] == null || track[0].isEmpty()) {
                    continue;
                }
                String uri;
                AudioItem.Type type;
                if (entry.isWebLink()) {
                    // Resolved against the list's own URL: "b.mp3" listed in .../a/list.m3u
                    // becomes .../a/b.mp3, while absolute URLs are kept.
                    uri = new URL(new URL(entry.uri), track[0]).toString();
                    // Only a length that parses to a negative number, as with -1, makes a stream;
                    // a missing or non-numeric length means a remote file.
                    type = isNegative(track[2]) ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE;
                } else {
                    // Entry "sub/list.m3u" gives folder "sub", so "a.mp3" becomes "sub/a.mp3",
                    // still relative to the playlist's audio folder like other assets.
                    String folder = folderOf("/" + entry.uri).replaceFirst("^/", "");
                    uri = folder.isEmpty() ? track[0] : folder + "/" + track[0];
                    type = AudioItem.Type.ASSET;
                }
                String trackTitle = (track[1] != null && !track[1].isEmpty()) ? track[1] : entry.title;
                // Every expanded track shares the entry's description.
                items.add(new AudioItem(uri, trackTitle, entry.description, type));
            }
        }

        private static boolean isNegative(String length) {
            try {
                // Null or unparseable lengths count as not negative.
                return length != null && Long.parseLong(length.trim()) < 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        /** Stops a running {@link #expand}, aborting any HTTP read in progress. */
        public void cancel() {
            // Flag first, then disconnect: expand and read check the flag after their blocking
            // calls, and the disconnect unblocks a request in progress.
            cancelled = true;
            // Copied to a local because read may clear the field at the same time.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** True until {@link #expand} starts. */
        public boolean isPending() {
            return !started;
        }

        /** The playlist built so far; null when an entry could not be read or on cancel. */
        public Playlist build() {
            // A failed or cancelled run yields no playlist, even when items already holds the
            // tracks added before it stopped.
            if (failed || cancelled) {
                return null;
            }
            // The id falls back to the name on the screen side; copying items means later
            // setTracks or expand calls don't change the built playlist.
            Playlist p = new Playlist((id != null) ? id : name, name, new ArrayList<>(items));
            p.title = title;
            p.author = author;
            p.description = description;
            p.comment = comment;
            p.coverImage = coverImage;
            p.language = language;
            p.ownerClassName = ownerClassName;
            p.mode = mode;
            p.repeatMode = repeatMode;
            p.expandMode = expandMode;
            return p;
        }
    }

    /**
     * Saves a playlist with the time of saving to a file in the app's files directory, as JSON,
     * and loads it back. {@link #state} may be set to CANCELLED from another thread to stop a
     * load.
     */
    public static class Store {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread may write CANCELLED to stop a load.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in ms since the epoch (set by save and load). */
        public long timestamp;
        private Playlist playlist;

        /** A store to load into. */
        public Store() {
        }

        /** A store to save playlist from. */
        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in filename.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist (state FAILED)
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before load starts never opens the file.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                String text;
                try (FileInputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // State is checked again for each 8 KB chunk, so a cancel stops the read
                    // early.
                    for (int n; state != State.CANCELLED && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                // Partial text from a cancelled read is not parsed.
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // A file missing its timestamp or playlist, or holding an unknown enum name
                // (IllegalArgumentException from valueOf), ends in the FAILED branch below.
                long savedAt = json.getLong("timestamp");
                Playlist p = fromJson(json.getJSONObject("playlist"));
                // Null only when cancelled inside fromJson; state stays CANCELLED and timestamp
                // and playlist keep their old values.
                if (p == null) {
                    return;
                }
                // Set only once the whole playlist is rebuilt, so a failed load leaves the earlier
                // values in place.
                timestamp = savedAt;
                playlist = p;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                // CANCELLED is not overwritten by FAILED, but the exception is still thrown.
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        /** Writes the playlist and the current time to filename, replacing it. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, there is no check for an earlier cancel.
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Set before writing, so it changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException("Cannot save playlist to " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The loaded (or given) playlist; context is not needed by the JSON format. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json drops a key put with a null value, so null fields are left out and read
            // back as null by fromJson's optString(..., null).
            o.put("id", p.id).put("name", p.name).put("title", p.title).put("author", p.author)
                    .put("description", p.description).put("comment", p.comment)
                    .put("coverImage", p.coverImage).put("language", p.language)
                    .put("audioFolder", p.audioFolder).put("ownerClassName", p.ownerClassName)
                    .put("mode", p.mode.name()).put("repeatMode", p.repeatMode.name())
                    .put("expandMode", p.expandMode.name()).put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("type", item.type.value));
            }
            o.put("items", items);
            // The order is saved only once a shuffle has been drawn.
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                o.put("order", order);
            }
            return o;
        }

        /** Rebuilds a playlist, or returns null when the load was cancelled meanwhile. */
        private Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray array = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Checked per item so a long list stops early on cancel.
                if (state == State.CANCELLED) {
                    return null;
                }
                JSONObject j = array.getJSONObject(i);
                AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                        j.optString("description", null), AudioItem.Type.fromString(j.optString("type")));
                item.album = j.optString("album", null);
                item.artist = j.optString("artist", null);
                item.year = j.optString("year", null);
                items.add(item);
            }
            // The constructor derives audioFolder from the name and sets currentIndex to 0 or -1;
            // both are then replaced by the saved values when present.
            Playlist p = new Playlist(o.optString("id", null), o.optString("name", null), items);
            p.title = o.optString("title", null);
            p.author = o.optString("author", null);
            p.description = o.optString("description", null);
            p.comment = o.optString("comment", null);
            p.coverImage = o.optString("coverImage", null);
            p.language = o.optString("language", null);
            p.audioFolder = o.optString("audioFolder", p.audioFolder);
            p.ownerClassName = o.optString("ownerClassName", null);
            p.mode = PlaylistMode.valueOf(o.optString("mode", PlaylistMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            p.expandMode = ExpandMode.valueOf(o.optString("expandMode", ExpandMode.NONE.name()));
            // setCurrentIndex ignores a saved index outside the rebuilt list, keeping the
            // constructor's default.
            p.setCurrentIndex(o.optInt("currentIndex", p.currentIndex));
            JSONArray order = o.optJSONArray("order");
            // A saved order whose length differs from the item count is dropped; in SHUFFLE mode
            // playOrder then draws a new one.
            if (order != null && order.length() == items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            return p;
        }
    }
}
