package com.midanor.ce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** FileDownloader and AudioCacheService driven by their intents, files from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key that both services read and write, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.midanor.ce.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper delivers broadcasts; take removes whatever it
     * returns, so each broadcast is handled once.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Static so the static download and track helpers can record controllers; cleared in tearDown
     * once every controller is destroyed.
     */
    private static final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * started opens once /slow has flushed its first chunk; release lets /slow send the rest and
     * is also counted down in tearDown, so a handler still waiting ends.
     */
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Accept header of the most recent request, written on a server thread and read by the test
     * afterwards.
     */
    private String accept;

    @Before
    public void setUp() throws IOException {
        // Storage must read as mounted here; the storage-removed case later shows that a download
        // is refused without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            int size = path.startsWith("/big") ? Integer.parseInt(path.substring(4)) : path.startsWith("/slow") ? 200000 : 1000;
            int code = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, size);
            try (OutputStream out = exchange.getResponseBody()) {
                // Chunks are at most 64 KiB: 200000 bytes go as three chunks of 65536 and one of
                // 3392, and for /slow each chunk is flushed and followed by a wait of up to 10 s
                // on release.
                byte[] buffer = new byte[size < 65536 ? size : 65536];
                Arrays.fill(buffer, (byte) 7);
                for (int sent = 0; sent < size; sent += buffer.length) {
                    out.write(buffer, 0, Math.min(buffer.length, size - sent));
                    if (path.startsWith("/slow")) {
                        out.flush();
                        started.countDown();
                        release.await(10, TimeUnit.SECONDS);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        // The filter takes every action of both services that these tests check, plus
        // CATEGORY_DEFAULT.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction("com.midanor.ce.FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.midanor.ce.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Services stay registered with the shared LocalBroadcastManager until destroyed.
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing before stopping the server lets any /slow handler still waiting return.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String action(String service, String name) {
        return "com.midanor.ce." + service + ".broadcast." + name;
    }

    private List<Intent> take(String action) {
        // Idling first delivers the broadcasts queued on the main looper; the loop walks a copy so
        // it can remove from received while going through it.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(received)) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
                received.remove(intent);
            }
        }
        return found;
    }

    /** Waits for the next broadcast of action, running the main looper meanwhile. */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; matches beyond the first go back to the front of
        // received, so a later await or take still sees them in order.
        for (int i = 0; i < 1000; i++) {
            List<Intent> found = take(action);
            if (!found.isEmpty()) {
                received.addAll(0, found.subList(1, found.size()));
                return found.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private Intent downloadIntent(String path, File to, long timestamp) {
        // ACCEPT_HEADER becomes the request's Accept header, and a reply whose type is listed in
        // UNACCEPTABLE_MIME_TYPES is reported as an ERROR; TIMESTAMP is what a cancel is compared
        // against.
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url(path))
                .putExtra(EXTRA + "TO_PATH", to.getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "TIMESTAMP", timestamp)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private static <T extends Service> ServiceController<T> track(ServiceController<T> service) {
        services.add(service);
        return service;
    }

    private static ServiceController<FileDownloader> download(Intent intent) {
        // create then startCommand(0, 1) delivers the intent once with start id 1; later commands
        // on the same controller pass higher ids.
        return track(Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1));
    }

    private static Intent cancelIntent(String uri, long timestamp) {
        // The intent has only an action and no component, so it reaches a service only through
        // withIntent on a controller that already exists.
        return new Intent("com.midanor.ce.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    /** Runs the service that the code under test started last, with the intent it was given. */
    private <T extends Service> void runStarted(Class<T> type) {
        // getNextStartedService removes the earliest intent not yet taken, so calls must follow
        // the order in which the code under test started services; the class check fails early
        // when that order differs.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        track(Robolectric.buildService(type, intent).create().startCommand(0, 1));
    }

    private static ServiceController<AudioCacheService> cacheService() {
        // Built without a start intent; every request reaches it later through command.
        return track(Robolectric.buildService(AudioCacheService.class).create());
    }

    private static void command(ServiceController<AudioCacheService> service, String action, String key, String value) {
        // Every command reuses start id 1 on the same controller.
        service.withIntent(new Intent("com.midanor.ce.AudioCache.action." + action).putExtra(key, value)).startCommand(0, 1);
    }

    private File file(String name) {
        return new File(app.getCacheDir(), name);
    }

    @Test
    public void downloaderSavesTheFileAndReportsProgress() throws Exception {
        File to = file("a.mp3");
        download(downloadIntent("/a.mp3", to, 0));
        // Broadcasts arrive in the order DOWNLOADING, PROGRESS, DOWNLOADED; a 1000-byte reply
        // gives a single progress report, at its full size.
        assertEquals(url("/a.mp3"), await(action("FileDownloader", "DOWNLOADING")).getStringExtra(EXTRA + "FROM_URI"));
        Intent progress = await(action("FileDownloader", "PROGRESS"));
        assertEquals(1000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(1000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(to.getAbsolutePath(), await(action("FileDownloader", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1000, Files.readAllBytes(to.toPath()).length);
        // The server received the ACCEPT_HEADER extra as the request's Accept header.
        assertEquals("audio/*", accept);
    }

    @Test
    public void downloaderReportsHttpErrorsAndUnacceptableTypes() throws Exception {
        ServiceController<FileDownloader> downloader = download(downloadIntent("/missing.mp3", file("m.mp3"), 0));
        assertTrue(await(action("FileDownloader", "ERROR")).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // The same controller takes a second download as start id 2, after the first one failed.
        downloader.withIntent(downloadIntent("/page.mp3", file("p.mp3"), 0)).startCommand(0, 2);
        assertTrue(await(action("FileDownloader", "ERROR")).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(take(action("FileDownloader", "DOWNLOADED")).isEmpty());
        // Neither failure leaves behind the target file or its .part file.
        assertFalse(file("m.mp3").exists() || file("p.mp3").exists() || file("p.mp3.part").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        File to = file("slow.mp3");
        ServiceController<FileDownloader> downloader = download(downloadIntent("/slow.mp3", to, 0));
        // Waits until /slow has flushed its first chunk, so the download is surely running when
        // the cancel arrives.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // A timestamp of now is not older than the download's 0, so the cancel applies.
        downloader.withIntent(cancelIntent(url("/slow.mp3"), System.currentTimeMillis())).startCommand(0, 2);
        assertEquals(url("/slow.mp3"), await(action("FileDownloader", "CANCELLED")).getStringExtra(EXTRA + "FROM_URI"));
        // After destroy and release a second CANCELLED arrives, no DOWNLOADED follows, and neither
        // the file nor its .part remains.
        downloader.destroy();
        release.countDown();
        await(action("FileDownloader", "CANCELLED"));
        assertTrue(take(action("FileDownloader", "DOWNLOADED")).isEmpty());
        assertFalse(to.exists() || new File(to.getPath() + ".part").exists());
    }

    @Test
    public void cancelMatchesTheRunningUriAndIsNotOlderThanIt() throws Exception {
        ServiceController<FileDownloader> downloader = download(downloadIntent("/slow.mp3", file("s.mp3"), 1000));
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // A different URI, and then a timestamp of 999, older than the download's 1000, are both
        // ignored; only the equal timestamp at start id 4 cancels.
        downloader.withIntent(cancelIntent(url("/other.mp3"), 0)).startCommand(0, 2);
        downloader.withIntent(cancelIntent(url("/slow.mp3"), 999)).startCommand(0, 3);
        assertTrue(take(action("FileDownloader", "CANCELLED")).isEmpty());
        downloader.withIntent(cancelIntent(url("/slow.mp3"), 1000)).startCommand(0, 4);
        assertEquals(1, take(action("FileDownloader", "CANCELLED")).size());
        downloader.destroy();
        release.countDown();
        await(action("FileDownloader", "CANCELLED"));
    }

    @Test
    public void aCancelIsNoDownloadAndNeedsNoExtras() throws Exception {
        // The first command is a cancel with nothing running: no download starts, and the missing
        // download extras give no ERROR.
        ServiceController<FileDownloader> downloader = download(cancelIntent(url("/other.mp3"), 0));
        downloader.withIntent(downloadIntent("/a.mp3", file("a.mp3"), 0)).startCommand(0, 2);
        await(action("FileDownloader", "DOWNLOADED"));
        assertTrue(take(action("FileDownloader", "ERROR")).isEmpty());
        // With no extras it cancels whatever runs.
        downloader.withIntent(new Intent("com.midanor.ce.FileDownloader.action.CANCEL")).startCommand(0, 3);
        assertEquals(1, take(action("FileDownloader", "CANCELLED")).size());
    }

    @Test
    public void progressIsReportedEvery5PercentButAtLeast2MiB() throws Exception {
        // Total size, threshold, reports: 2 MiB is the floor; 5% of 42 MiB is more.
        int[][] cases = {{3 << 20, 2 << 20, 2}, {42 << 20, (int) ((42 << 20) * 0.05), 20}};
        for (int[] c : cases) {
            File to = file("big.mp3");
            download(downloadIntent("/big" + c[0], to, 0));
            await(action("FileDownloader", "DOWNLOADED"));
            long last = 0;
            List<Intent> progress = take(action("FileDownloader", "PROGRESS"));
            for (int i = 0; i < progress.size(); i++) {
                long bytes = progress.get(i).getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
                // Every report but the last lies at least one step past the one before and less
                // than 65536 bytes beyond it; the last is at the full size.
                assertTrue(i == progress.size() - 1 ? bytes == c[0] : bytes - last >= c[1] && bytes - last < c[1] + 65536);
                last = bytes;
            }
            assertEquals(c[2], progress.size());
            // Deleted so that the next case downloads to the same name from scratch.
            to.delete();
        }
    }

    @Test
    public void downloadCachesTheFileOnceAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> service = cacheService();
        // The cache service starts FileDownloader itself, and runStarted runs it with the intent
        // the service gave.
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/t.mp3"));
        runStarted(FileDownloader.class);
        String path = await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH");
        // The cached file lands under the external cache dir.
        assertTrue(path.startsWith(app.getExternalCacheDir().getPath()) && new File(path).exists());
        assertTrue(service.get().isInCache(url("/t.mp3")));
        // A second request for a URI already cached answers ALREADY_IN_CACHE with the same path
        // and starts no download.
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/t.mp3"));
        assertEquals(path, await(action("AudioCache", "ALREADY_IN_CACHE")).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // DELETE removes both the file and the cache entry, and reports the path it removed.
        command(service, "DELETE", EXTRA + "FROM_URI", url("/t.mp3"));
        assertEquals(path, await(action("AudioCache", "DELETED")).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists() || service.get().isInCache(url("/t.mp3")));
    }

    @Test
    public void foregroundEndsWhenTheLastCountedDownloadEnds() throws Exception {
        ServiceController<AudioCacheService> service = cacheService();
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/c.mp3"));
        // Two requests for /c.mp3 and one for /missing.mp3 start only two downloads, as the null
        // check below shows.
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/c.mp3"));
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/missing.mp3"));
        runStarted(FileDownloader.class);
        await(action("AudioCache", "DOWNLOADED"));
        // The service stays in the foreground while the missing download is still open, and leaves
        // it once that download's ERROR ends the last count.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        runStarted(FileDownloader.class);
        await(action("AudioCache", "ERROR"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        // A file already in the cache is downloaded by nobody, so its count ends at once.
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/c.mp3"));
        await(action("AudioCache", "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // So does a download refused because the storage is gone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/d.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        ServiceController<AudioCacheService> service = cacheService();
        // Each new current file starts a loader for it, which this test takes from the started
        // list without running.
        service.get().setCurrentFile("first.dat");
        command(service, "DOWNLOAD", EXTRA + "FROM_URI", url("/u.mp3"));
        // The current file changes while the download is open, so its result has to be recorded in
        // first.dat.
        service.get().setCurrentFile("second.dat");
        shadowOf(app).getNextStartedService(); // loads first.dat
        runStarted(FileDownloader.class);
        await(action("FileDownloader", "DOWNLOADED"));
        shadowOf(app).getNextStartedService(); // saves first.dat
        shadowOf(app).getNextStartedService(); // loads second.dat
        // AudioCacheUpdater records the result: first.dat knows the URI both in its registered map
        // and on disk, while the current map for second.dat does not, and the foreground ends.
        runStarted(AudioCacheUpdater.class);
        assertEquals(url("/u.mp3"), await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheService.getCacheMap("first.dat").isAvailable(url("/u.mp3")));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first.dat")).isAvailable(url("/u.mp3")));
        assertFalse(service.get().hasItem(url("/u.mp3")));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void saveCacheAndLoadCacheStoreAndRestoreTheMap() throws Exception {
        ServiceController<AudioCacheService> first = cacheService();
        // Item k goes into the map with state PAUSED and progress 42, which the load must restore.
        first.get().updateStatus("k", CacheItem.CacheItemState.PAUSED);
        first.get().updateProgress("k", 42);
        command(first, "SAVE_CACHE", EXTRA + "FILENAME", "saved.dat");
        runStarted(AudioCacheSaver.class);
        assertEquals("saved.dat", await(action("AudioCache", "SAVED")).getStringExtra(EXTRA + "FILENAME"));
        first.destroy();
        // A second service finds an empty map registered and restores the saved one from its file.
        AudioCacheService.registerMap("saved.dat", new AudioCacheMap(null));
        ServiceController<AudioCacheService> second = cacheService();
        second.get().setCurrentFile("saved.dat");
        // Before LOAD_CACHE the map holds nothing for k.
        assertFalse(second.get().hasItem("k"));
        command(second, "LOAD_CACHE", EXTRA + "FILENAME", "saved.dat");
        runStarted(AudioCacheLoader.class);
        await(action("AudioCache", "LOADED"));
        CacheItem item = second.get().getCacheItem("k");
        assertEquals(CacheItem.CacheItemState.PAUSED, item.state);
        assertEquals(42, item.progress);
    }

    @Test
    public void changesMadeAfterASaveBeganAreSavedNextTime() throws Exception {
        AudioCacheService service = cacheService().get();
        // The first current file keeps what was collected before it, though no map is known for it.
        service.updateStatus("k", CacheItem.CacheItemState.PAUSED);
        service.setCurrentFile("before.dat");
        assertTrue(service.hasItem("k"));
        shadowOf(app).getNextStartedService(); // loads before.dat
        service.setCurrentFile("after.dat");
        // The pause puts the change to n after the save for before.dat began; that save does not
        // carry it, and the next change starts a save for after.dat.
        Thread.sleep(5);
        service.updateStatus("n", CacheItem.CacheItemState.QUEUED);
        runStarted(AudioCacheSaver.class);
        assertEquals("before.dat", await(action("AudioCache", "SAVED")).getStringExtra(EXTRA + "FILENAME"));
        shadowOf(app).getNextStartedService(); // loads after.dat
        // Even queueDownload with an empty URI is a change that starts a save, here of after.dat,
        // the current file.
        service.queueDownload("");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("after.dat", save.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        ServiceController<AudioCacheService> other = cacheService();
        // Writes old.dat to disk with "old" marked available, then unregisters its map, so the
        // merge has only the file to read.
        other.get().setAvailable("old", true);
        command(other, "SAVE_CACHE", EXTRA + "FILENAME", "old.dat");
        runStarted(AudioCacheSaver.class);
        await(action("AudioCache", "SAVED"));
        other.destroy();
        AudioCacheService.registerMap("old.dat", null);

        AudioCacheService service = cacheService().get();
        service.setCurrentFile("current.dat");
        // Loading current.dat ends in ERROR here, since nothing was saved under that name.
        runStarted(AudioCacheLoader.class);
        await(action("AudioCache", "ERROR"));
        service.updateStatus("new", CacheItem.CacheItemState.QUEUED);
        // mergeAndDelete starts a loader for old.dat: its entries join the current map, which
        // stays the map registered for current.dat, and old.dat is then removed in the background,
        // hence the polling below.
        service.mergeAndDelete("old.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("old.dat", await(action("AudioCache", "LOADED")).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache("old") && service.hasItem("new"));
        assertSame(AudioCacheService.getCacheMap("current.dat"), service.cacheMap);
        for (int i = 0; i < 500 && app.getFileStreamPath("old.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // A second merge of a file that is gone starts no service.
        service.mergeAndDelete("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
