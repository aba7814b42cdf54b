/*
 * Exercises Playlist and AudioItem under Robolectric. Every playlist is built by passing parallel
 * file, title, description and type arrays to a PlaylistExpander and calling build(). Each test
 * then drives navigation, comparison, parcelling or expansion and checks the resulting items. The
 * expansion test serves .pls and .m3u bodies from a local HttpServer, so the expander fetches them
 * over real HTTP.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist rules: play order, repeat, comparison, parcelling and expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Application context, needed by the resource-based expander calls in the plain-list test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an all-asset playlist whose files are named by position, so tests vary only the id
     * and titles. For example, list("p", "a", "b") gives t0.wav titled a and t1.wav titled b, with
     * the titles reused as descriptions and the id passed for both expander arguments.
     */
    private static Playlist list(String id, String... titles) {
        String[] files = new String[titles.length], types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, titles, types).build();
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist p = list("p", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j");
        // The current index is set before shuffling because the shuffled order is expected to
        // start from the current track.
        p.setCurrentIndex(4);
        p.mode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        // A do-while loop, so the starting track is recorded before the first move. A repeated
        // index makes add return false and fails the test. The loop ends when moveToNext reports
        // that no next track exists.
        do {
            assertTrue(seen.add(p.getCurrentIndex()));
        } while (p.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        // All ten from the current one on: the current track comes first in the shuffled order.
        assertEquals(10, seen.size());
    }

    @Test
    public void repeatModesAtTheEnds() {
        Playlist p = list("p", "a", "b", "c");
        assertEquals(0, p.getCurrentIndex());
        // With the default repeat mode, the list stops at both ends: moving past either end
        // returns false and leaves the index where it was.
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.moveToNext(Playlist.AdvanceType.MANUAL));
        assertFalse(p.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK affects only automatic advance, which stays on the same track. Manual next and
        // previous still move one step.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceType.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: forward from the last track goes to 0, back from 0
        // goes to the last track.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        // An index of -1 means no track is current, so a manual next lands on the first track. An
        // empty list never advances.
        p.setCurrentIndex(-1);
        assertTrue(p.moveToNext(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(list("empty").moveToNext(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void samePlaylistMatchesAndOrder() {
        // The two lists spell the first title differently, one with a single precomposed é and one
        // with e plus a combining accent. After prepareCompare they are expected to compare as
        // equal.
        Playlist a = list("p", "Caf\u00e9", "b", "c"), b = list("p", "Cafe\u0301", "b", "c");
        Playlist.prepareCompare();
        assertTrue(a.isSamePlaylist(b));
        assertTrue(a.matches(b));
        assertTrue(a.hasSameOrder(b));

        // After a shuffle, a still matches b, so matching ignores play order. hasSameOrder does
        // not ignore order.
        a.shuffle();
        assertTrue(a.matches(b));
        assertTrue(a.hasSameOrder(a));
        assertFalse(a.hasSameOrder(b));

        // isSamePlaylist follows the id alone, while matches also needs the titles to agree.
        // "Cafe" without the accent fails matches but keeps the same id.
        Playlist retitled = list("p", "Cafe", "b", "c");
        assertTrue(a.isSamePlaylist(retitled));
        assertFalse(a.matches(retitled));
        Playlist other = list("q", "Caf\u00e9", "b", "c");
        assertFalse(a.isSamePlaylist(other));
        assertFalse(a.matches(other));
        // Passing a bare id string is expected to return false rather than match the id.
        assertFalse(a.matches("p"));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "About A", AudioItem.Type.REMOTE);
        item.album = "Al";
        item.artist = "Ar";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.isSame(item, copy));
        // The four optional fields are joined with "|" so a single assertion shows every mismatch
        // at once.
        assertEquals("About A|Al|Ar|2001", copy.description + "|" + copy.album + "|" + copy.artist + "|" + copy.year);
        // A REMOTE item counts as a web link and as downloadable, but not as a live stream.
        assertTrue(copy.isWebLink() && copy.isDownloadable() && !copy.type.isLiveStream());
    }

    @Test
    public void plainListIsBuiltAtOnceAndOnlyThePlaylistEntryIsExpandable() {
        // Of the two resource sets, only Audio259406's arrays are expected to hold an entry that
        // needs expansion.
        assertFalse(Playlist.isExpandable(app, R.array.Audio259393_track_types, R.array.Audio259393_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio259406_track_types, R.array.Audio259406_track_files));
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        // The name is set before build. It becomes the playlist id, and its part before the slash
        // becomes audioFolder; for this name that is "Audio259393".
        e.name = "Audio259393/playlist_740117_591227_259393";
        Playlist p = e.setTracks(app, R.array.Audio259393_track_files, R.array.Audio259393_track_titles,
                R.array.Audio259393_track_descriptions, R.array.Audio259393_track_types).build();
        assertEquals(3, p.size());
        assertEquals(e.name, p.id);
        assertEquals("Audio259393", p.audioFolder);
        assertTrue(p.getItem(0).isAsset());
    }

    @Test
    public void remotePlaylistsAreExpandedIntoStreamsAndFiles() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The .pls entry has Length1=-1 and should become one live stream. The .m3u resolves
        // relative paths against its own URL, so songs/a.mp3 becomes base + "/songs/a.mp3". One
        // item from the .pls, two from the .m3u and the asset give four items.
        String[][] pages = {
            {"/radio.pls", "[playlist]\nFile1=http://127.0.0.1:1/live\nTitle1=Live\nLength1=-1\nNumberOfEntries=1\n"},
            {"/list.m3u", "#EXTM3U\n#EXTINF:120,Song\nsongs/a.mp3\nb.mp3\n"}};
        for (String[] page : pages) {
            // Each context lambda captures its own page, so both paths are served from one loop.
            server.createContext(page[0], exchange -> {
                byte[] body = page[1].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                // Closing the response body completes the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist p = new Playlist.PlaylistExpander("r", "r").expand(
                    new String[] {base + "/radio.pls", base + "/list.m3u", "x.wav"},
                    new String[] {"Radio", "List", "X"}, new String[] {"d1", "d2", "d3"},
                    new String[] {"playlist", "playlist", "asset"}).build();
            assertEquals(4, p.size());
            assertEquals("Live", p.getItem(0).title);
            assertTrue(p.getItem(0).type.isLiveStream());
            assertEquals(base + "/songs/a.mp3", p.getItem(1).uri);
            assertEquals("Song", p.getItem(1).title);
            assertTrue(p.getItem(1).isDownloadable());
            // b.mp3 has no EXTINF line, so it takes the title "List" and description "d2" from the
            // playlist entry that referenced it.
            assertEquals("List", p.getItem(2).title);
            assertEquals("d2", p.getItem(2).description);
            assertTrue(p.getItem(3).isAsset());

            // No context serves /gone.m3u, so the server answers 404. A list whose only entry
            // fails to expand is expected to build to null.
            assertNull(new Playlist.PlaylistExpander("r", "r").expand(new String[] {base + "/gone.m3u"},
                    new String[] {"Gone"}, new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            // stop(0) closes the server at once; it sits in finally so a failed assertion does not
            // leave the port open.
            server.stop(0);
        }
    }
}
