/*
 * Drives both audio screens, Audio259393 and Audio259406, through Host, which opens a screen and
 * picks context-menu items, then reads the track info dialog. Asset tests route every file
 * descriptor to the "asset" key so the registered tags apply whatever asset a row plays. Stream
 * tests repoint rows at a loopback server whose page, request count and optional hold are shared
 * between the test thread and the server's thread, hence volatile and atomic fields. The @After
 * hook stops the host and server and resets DataSource so the descriptor transform does not carry
 * into other tests.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen's "Track info" context-menu entry: the progress dialog starts a loader whose result
 * fills the track info dialog. Asset tags come from Robolectric's retriever, which serves every
 * asset descriptor the tags registered for "asset"; listener pages come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {
    /**
     * Expected dialog texts join their lines with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private Host host;
    private HttpServer server;
    /**
     * Written by the test thread and read on the server's thread when a request arrives.
     */
    private volatile String page;
    private final AtomicInteger fetches = new AtomicInteger();
    /** While set, the server holds its answer until the latch opens. */
    private volatile CountDownLatch hold;
    /**
     * Opens once a held request arrives; counted once, so one hold per test.
     */
    private final CountDownLatch held = new CountDownLatch(1);

    @Before
    public void bindPlayer() {
        host = new Host();
    }

    @After
    public void close() throws InterruptedException {
        host.stop();
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private static void trackInfo(RecyclerView list, int row) {
        Host.pick(list, row, R.string.audio_context_menu_track_info);
    }

    /** Waits for the track info dialog to show and returns it. */
    private static Dialog infoDialog() throws InterruptedException {
        // Polls up to 10 seconds, idling the main looper every 10 ms; the progress dialog is not a
        // support AlertDialog, so it is passed over until the info dialog shows.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            assertTrue("no track info dialog", System.currentTimeMillis() < end);
        }
    }

    /** The text of a field, or null when its row is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // A hidden row gives null, so tests check hidden rows with null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * Closes the dialog with OK. Robolectric's showDialog prepares a managed dialog only when it
     * creates it, where Android prepares it on every show, so the closed dialog is then dropped.
     */
    private void ok(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dismissal is processed before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        host.screen.get().removeDialog(2);
    }

    /** Shows the asset's tags for the row; {@code own} are the artist, album and year the item carries. */
    private Dialog assetTags(Class<? extends Activity> cls, int row, String... own) throws Exception {
        // Every descriptor maps to "asset", so the tags below apply to any row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RecyclerView list = host.open(cls);
        // The item's fields are changed after opening and before the pick, so the screen reads
        // them when the entry is chosen.
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(row);
        if (own.length > 0) {
            item.artist = own[0];
            item.album = own[1];
            item.year = own[2];
        }
        trackInfo(list, row);
        Dialog dialog = infoDialog();
        assertEquals(item.title, field(dialog, R.id.title_text));
        assertEquals(item.description, field(dialog, R.id.description_text));
        // The stream-figures row stays hidden for asset tracks.
        assertEquals(null, field(dialog, R.id.shoutcast_text));
        return dialog;
    }

    @Test
    public void audio259393ShowsTheAssetsTags() throws Exception {
        Dialog dialog = assetTags(Audio259393.class, 1);
        assertEquals("The Band", field(dialog, R.id.artist_text));
        assertEquals("First Album", field(dialog, R.id.album_text));
        assertEquals("1999", field(dialog, R.id.year_text));
    }

    @Test
    public void audio259406ShowsTheItemsOwnTagsFirst() throws Exception {
        // Own artist "Own Artist" wins, while the empty album and null year fall back to the
        // asset's tags.
        Dialog dialog = assetTags(Audio259406.class, 0, "Own Artist", "", null);
        assertEquals("Own Artist", field(dialog, R.id.artist_text));
        assertEquals("First Album", field(dialog, R.id.album_text));
        assertEquals("1999", field(dialog, R.id.year_text));
    }

    /** Serves {@link #page} at /7.html, counting requests, and returns the server's address. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before any hold, so a held request is already in the count.
            fetches.incrementAndGet();
            // Read once into a local, so the null check and the await use the same latch.
            CountDownLatch wait = hold;
            if (wait != null) {
                held.countDown();
                try {
                    wait.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // Answer at once.
                }
            }
            byte[] bytes = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // No path is returned; callers append the stream path they want.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Two tracks made live streams on one loopback server: the first gets a listener page, the
     * second a page that isn't one, which is not fetched again; cancelling the progress dialog
     * of a held fetch shows no dialog.
     */
    private void streams(Class<? extends Activity> cls) throws Exception {
        String address = serve();
        RecyclerView list = host.open(cls);
        AudioItem radio = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        AudioItem other = ((PlaylistAdapter) list.getAdapter()).getItem(1);
        // Rows are made streams after the screen opens; each page fetch goes to /7.html on this
        // server.
        radio.type = AudioItem.Type.STREAM;
        radio.uri = address + "/radio;mp3";
        other.type = AudioItem.Type.STREAM;
        other.uri = address + "/other";

        page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        trackInfo(list, 0);
        Dialog dialog = infoDialog();
        // The title gets two line separators and then the song from the listener page.
        assertEquals(radio.title + NL + NL + "Artist - Song", field(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        assertEquals(null, field(dialog, R.id.artist_text));
        ok(dialog);

        page = "<html><body>Welcome to my radio</body></html>";
        // Picked twice, yet fetches stays 2 (one per row): the screen remembers the bad page's uri
        // and does not fetch it again.
        for (int pick = 0; pick < 2; pick++) {
            trackInfo(list, 1);
            dialog = infoDialog();
            assertEquals(other.title, field(dialog, R.id.title_text));
            assertEquals(null, field(dialog, R.id.shoutcast_text));
            ok(dialog);
            assertEquals(2, fetches.get());
        }
        assertEquals(other.uri, host.screen.get() instanceof Audio259393
                ? ((Audio259393) host.screen.get()).lastHtml : ((Audio259406) host.screen.get()).lastBadHtml);

        // From here the server holds its reply, so the third fetch is still in flight while the
        // progress dialog shows.
        hold = new CountDownLatch(1);
        trackInfo(list, 0);
        assertTrue(held.await(5, TimeUnit.SECONDS));
        TrackInfoTask task = host.screen.get() instanceof Audio259393
                ? ((Audio259393) host.screen.get()).trackInfoTask : ((Audio259406) host.screen.get()).trackInfoTask;
        // While the fetch is held, the latest dialog is the progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after cancelling, so the background fetch ends with the task already
        // cancelled.
        hold.countDown();
        AsyncTask<?, ?, ?> loader = (AsyncTask<?, ?, ?>) task;
        // Waits up to 10 seconds, idling the main looper, until the cancelled task is FINISHED.
        for (long end = System.currentTimeMillis() + 10000; loader.getStatus() != AsyncTask.Status.FINISHED; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loader.isCancelled());
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest, so no info dialog followed the cancel.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        // The held request was the third fetch.
        assertEquals(3, fetches.get());
    }

    @Test
    public void audio259393StreamShowsItsListenerPageSkipsABadOneAndCancels() throws Exception {
        streams(Audio259393.class);
    }

    @Test
    public void audio259406StreamShowsItsListenerPageSkipsABadOneAndCancels() throws Exception {
        streams(Audio259406.class);
    }
}
