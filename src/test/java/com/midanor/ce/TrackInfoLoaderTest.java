/*
 * Drives each loader as an AsyncTask whose callbacks append to the shared results list, so tests
 * assert on the order of deliveries. finish idles the main looper until the task is FINISHED,
 * since deliveries run on the main thread and would otherwise never reach the list. Stream tests
 * start a loopback HttpServer through serve, which the @After hook stops; the remote tag tests
 * need no server because the retriever's registered data is matched by URI.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The loaders behind the screens' "Track info" entry. Robolectric's MediaMetadataRetriever does
 * not parse audio files: it serves the tags a test registers for a data source, so the tag tests
 * register them. The listener pages come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /**
     * Holds one server at a time; serve replaces the field, so a test that serves twice stops the
     * first server itself.
     */
    private HttpServer server;
    /** What the loaders delivered, in order: TrackInfo objects, nulls and "error uri code" lines. */
    private final List<Object> results = new ArrayList<>();

    /**
     * Used by the tag loaders; a null delivery is appended as null, which the unreadable-file test
     * checks.
     */
    private final TrackInfoCallback callback = results::add;
    /**
     * Used by StreamInfoLoader; errors become strings so they sit in order among the TrackInfo
     * deliveries.
     */
    private final TrackListener listener = new TrackListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }

        @Override
        public void onTrackInfoError(String uri, int errorCode) {
            results.add("error " + uri + " " + errorCode);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the task's background work, then runs its delivery on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 seconds; each round idles the main looper so posted
        // results are delivered, and the assertion below fails the test if the task never
        // finished.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** Serves {@code body} with {@code status} at /7.html and returns a stream uri on that server. */
    private String serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;mp3";
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tagged.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is not read for tags; the file only needs to exist so a descriptor can
            // be opened on it.
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        }
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The key must equal the DataSource the loader's retriever builds from the same
        // descriptor, offset and length, or the registered tags are not found.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
        loader.execute(descriptor);
        finish(loader);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("The Band", info.artist);
        assertEquals("First Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteTagsReachTheCallbackAndAnUnreadableFileGivesNull() throws Exception {
        // Nothing listens here; the retriever's registered data is matched by this uri string
        // alone.
        String tagged = "http://127.0.0.1:9/tagged.mp3";
        String broken = "http://127.0.0.1:9/broken.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // The registered exception makes setting this data source throw, and the loader then
        // delivers null, as checked below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("not audio"));

        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
        loader.execute(tagged);
        finish(loader);
        loader = new RemoteTrackInfoLoader(callback);
        loader.execute(broken);
        finish(loader);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Singer", info.artist);
        // A tag with no registered value comes back as an empty string, not null.
        assertEquals("", info.album);
        assertNull(results.get(1));
    }

    @Test
    public void streamFiguresComeFromTheServersListenerPage() throws Exception {
        // The body holds comma-separated figures: current 12, status 1, peak 40, max 100, unique
        // 9, bitrate 128, then the rest as the song, its own commas kept and &amp; decoded to &.
        String uri = serve(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Part 1 &amp; 2</body></html>");

        StreamInfoLoader loader = new StreamInfoLoader(listener);
        loader.execute(uri);
        finish(loader);

        // Exactly one delivery: success sends no error report.
        assertEquals(1, results.size());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 1 & 2", info.getNowPlaying());
    }

    @Test
    public void anUnreadablePageIsReportedBeforeEmptyInfo() throws Exception {
        // A 200 answer whose body lacks the comma figures.
        String notListenerPage = serve(200, "<html><body>Welcome to my radio</body></html>");
        StreamInfoLoader loader = new StreamInfoLoader(listener);
        loader.execute(notListenerPage);
        finish(loader);
        // Stopped here because serve replaces the field and the @After hook stops only the last
        // server.
        server.stop(0);

        String missingPage = serve(404, "no such page");
        loader = new StreamInfoLoader(listener);
        loader.execute(missingPage);
        finish(loader);

        // Binds a free port and closes it at once, so connecting there is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
        loader = new StreamInfoLoader(listener);
        loader.execute(unreachable);
        finish(loader);

        // Each failure gives an error report followed by TrackInfo.empty(); assertSame shows
        // empty() returns one shared instance.
        assertEquals("error " + notListenerPage + " " + StreamInfoLoader.ERROR_NOT_LISTENER_PAGE, results.get(0));
        assertSame(TrackInfo.empty(), results.get(1));
        assertEquals("error " + missingPage + " " + StreamInfoLoader.ERROR_HTTP_STATUS, results.get(2));
        assertSame(TrackInfo.empty(), results.get(3));
        assertEquals("error " + unreachable + " " + StreamInfoLoader.ERROR_CONNECTION, results.get(4));
        assertSame(TrackInfo.empty(), results.get(5));
    }

    @Test
    public void aCancelledLoaderDeliversNothing() throws Exception {
        // requested opens when the server gets the request, proving the loader is in its
        // background fetch; answer lets the server hold its reply up to 5 seconds.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Answer at once.
            }
            byte[] bytes = "<body>1,1,1,1,1,64,Song</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        StreamInfoLoader loader = new StreamInfoLoader(listener);
        loader.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Cancelled while the request is in flight, then the server is released so the background
        // work can end.
        loader.cancel(true);
        answer.countDown();
        // A cancelled task also reaches FINISHED, so finish still returns.
        finish(loader);

        // Cancelling suppresses both the result and any error report.
        assertTrue(results.isEmpty());
    }
}
