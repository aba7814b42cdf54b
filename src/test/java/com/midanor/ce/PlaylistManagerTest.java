/*
 * Runs both playlist managers' LOAD, SAVE, EXPAND and CANCEL actions by building each
 * IntentService directly with an intent and waiting for the local broadcast it answers with. The
 * Manager table gives every test the same handles for both classes: action prefix, static
 * current-playlist getter and setter, status reader and loading/saving/expanding flags. listen
 * collects answers into received, and await idles the main looper until the nth has arrived. Each
 * test clears received for every manager, so counts start at 1. The cancel test serves a slow
 * playlist from a local HTTP server, reached through Remote subclasses whose track-file array is
 * replaced by remoteUrl.
 */
package com.midanor.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Both playlist managers, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for both managers; only the action and broadcast names carry
     * the class prefix.
     */
    private static final String EXTRA = "com.midanor.ce.PlaylistManager.extra.";
    private static final String[] BROADCASTS =
            {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /** One manager: its class, a copy reading its track files from {@link #remoteUrl}, and statics. */
    static final class Manager {
        /**
         * remote is a subclass of cls whose resources point the track file at remoteUrl.
         */
        final Class<? extends IntentService> cls, remote;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The flags are in the order loading, saving, expanding.
         */
        final Function<ContextWrapper, boolean[]> flags;

        Manager(Class<? extends IntentService> cls, Class<? extends IntentService> remote, Supplier<Playlist> current,
          Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
          Function<ContextWrapper, boolean[]> flags) {
            this.cls = cls;
            this.remote = remote;
            // Underscores become dots, so Audio259393_PlaylistManager gives the prefix
            // com.midanor.ce.Audio259393.PlaylistManager.
            this.prefix = "com.midanor.ce." + cls.getSimpleName().replace('_', '.') + ".";
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.flags = flags;
        }
    }

    static final Manager[] BOTH = {
        new Manager(Audio259393_PlaylistManager.class, Remote393.class, Audio259393_PlaylistManager::getCurrentPlaylist,
                Audio259393_PlaylistManager::setCurrentPlaylist, Audio259393_PlaylistManager::readStatus,
                c -> new boolean[] {Audio259393_PlaylistManager.isLoading(c),
                    Audio259393_PlaylistManager.isSaving(c), Audio259393_PlaylistManager.isExpanding(c)}),
        new Manager(Audio259406_PlaylistManager.class, Remote406.class, Audio259406_PlaylistManager::getCurrentPlaylist,
                Audio259406_PlaylistManager::setCurrentPlaylist, Audio259406_PlaylistManager::readStatus,
                c -> new boolean[] {Audio259406_PlaylistManager.isLoading(c),
                    Audio259406_PlaylistManager.isSaving(c), Audio259406_PlaylistManager.isExpanding(c)})
    };

    /**
     * volatile so that the URL set on the test thread is seen by whichever thread reads the
     * resources.
     */
    static volatile String remoteUrl;

    /** Resources whose Audio259406 track file is {@link #remoteUrl}. */
    static Resources remote(Resources r) {
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Only the Audio259406 files array is replaced, by one element, so an expansion
                // fetches just remoteUrl; every other lookup goes to the real resources.
                return (id == R.array.Audio259406_track_files) ? new String[] {remoteUrl} : super.getStringArray(id);
            }
        };
    }

    /**
     * Both subclasses need the override, because expandIntent passes the Audio259406 arrays to
     * either manager.
     */
    public static class Remote393 extends Audio259393_PlaylistManager {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    public static class Remote406 extends Audio259406_PlaylistManager {
        @Override
        public Resources getResources() {
            return remote(super.getResources());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller built is destroyed after the test, including the player added in the expand
     * test.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : BOTH) {
            for (String b : BROADCASTS) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        for (ServiceController<?> c : started) {
            c.destroy();
        }
    }

    private ServiceController<?> start(Class<? extends IntentService> cls, Intent intent) {
        // Start ID 1; later intents sent on the same controller use IDs 2 and 3.
        ServiceController<?> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        started.add(c);
        return c;
    }

    private Intent intent(Manager m, String action, String filename) {
        return new Intent(m.prefix + "action." + action, null, app, m.cls).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The EXPAND intent of a screen's expandPlaylist(), for the Audio259406 arrays. */
    private Intent expandIntent(Manager m, String filename) {
        // Sets the manager's current playlist to the unexpanded, AUTOMATIC-mode list, which the
        // expansion replaces; SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.name = "Audio259406/playlist_740117_591227_259406";
        base.expandMode = Playlist.ExpandMode.AUTOMATIC;
        m.setCurrent.accept(base.build());
        return intent(m, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio259406_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio259406_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio259406_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio259406_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Waits until count broadcasts have arrived and returns the last. */
    private Intent await(int count) throws InterruptedException {
        // count is 1-based and counts everything received since the last clear; for example,
        // await(2) returns the second answer. It polls for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (received.size() >= count) {
                return received.get(count - 1);
            }
        }
        throw new AssertionError("only " + received.size() + " broadcasts");
    }

    private void assertBroadcast(Manager m, String action, PlaylistStatus status, Intent in) {
        assertEquals(m.prefix + "broadcast." + action, in.getAction());
        // A null status skips the STATUS extra check for answers that do not need it.
        if (status != null) {
            assertEquals(status.name(), in.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private Playlist plainList() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.name = "Audio259393/playlist_740117_591227_259393";
        return e.setTracks(app, R.array.Audio259393_track_files, R.array.Audio259393_track_titles,
                R.array.Audio259393_track_descriptions, R.array.Audio259393_track_types).build();
    }

    @Test
    public void loadOfFreshFileBroadcastsLoadedAndSetsCurrent() throws Exception {
        Playlist saved = plainList();
        // Written just now, so it is well within the one-day MAX_AGE given below.
        new Playlist.Store(saved).save(app, "fresh.json");
        for (Manager m : BOTH) {
            received.clear();
            m.setCurrent.accept(null);
            start(m.cls, intent(m, "LOAD", "fresh.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
            Intent in = await(1);
            assertBroadcast(m, "PLAYLIST_LOADED", null, in);
            assertEquals(saved.id, in.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(saved.matches(m.current.get()));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        }
    }

    @Test
    public void staleMissingAndCorruptFilesAreNotLoaded() throws Exception {
        new Playlist.Store(plainList()).save(app, "stale.json");
        File file = app.getFileStreamPath("stale.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Rewriting the timestamp two days back, while keeping the rest of the JSON, makes the
        // only difference the file's age.
        json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // A truncated JSON object, so parsing fails and the answer is ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(app.getFileStreamPath("corrupt.json").toPath(), "{\"timestamp\":".getBytes());
        for (Manager m : BOTH) {
            received.clear();
            ServiceController<?> c = start(m.cls, intent(m, "LOAD", "stale.json"));
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, await(1));
            // Reusing the controller queues further jobs on the same service, so the answers
            // arrive as the second and third since the clear.
            c.withIntent(intent(m, "LOAD", "missing.json")).startCommand(0, 2);
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, await(2));
            c.withIntent(intent(m, "LOAD", "corrupt.json")).startCommand(0, 3);
            assertBroadcast(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, await(3));
        }
    }

    @Test
    public void expandReplacesThePlaylistEntryByItsTracksThenSaves() throws Exception {
        // A created player lets the test check that the manager hands the expanded list to a
        // running player.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        started.add(player);
        for (Manager m : BOTH) {
            received.clear();
            // Clearing the player's playlist first means assertSame can only pass if the manager
            // set it.
            player.get().setPlaylist(null);
            start(m.cls, expandIntent(m, "expanded.json"));
            assertBroadcast(m, "PLAYLIST_EXPANDED", null, await(1));
            Playlist expanded = m.current.get();
            // A running player is handed the expanded list, not the one that was expanded.
            assertSame(expanded, player.get().getPlaylist());
            assertEquals(2, expanded.size());
            assertEquals("High tone", expanded.getItem(1).title);
            assertTrue(expanded.getItem(1).isAsset());
            // Opening the file under the playlist's audioFolder throws if the expanded asset does
            // not exist.
            app.getAssets().open(expanded.audioFolder + "/" + expanded.getItem(1).uri).close();
            assertBroadcast(m, "PLAYLIST_SAVED", null, await(2));
            Playlist.Store store = new Playlist.Store();
            store.load(app, "expanded.json");
            // Reading the saved file back shows that the save wrote the expanded list, not the one
            // before expanding.
            assertTrue(store.getPlaylist(app).matches(expanded));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        for (Manager m : BOTH) {
            received.clear();
            m.setCurrent.accept(plainList());
            ServiceController<?> c = start(m.cls, intent(m, "SAVE", "saved.json"));
            assertBroadcast(m, "PLAYLIST_SAVED", null, await(1));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
            // All three flags are false once the save has answered.
            assertArrayEquals(new boolean[] {false, false, false}, m.flags.apply(app));
            m.setCurrent.accept(null);
            c.withIntent(intent(m, "SAVE", "saved.json")).startCommand(0, 2);
            // With no current playlist, SAVE answers ERROR with ERROR_SAVING instead of writing.
            assertBroadcast(m, "ERROR", PlaylistStatus.ERROR_SAVING, await(2));
        }
    }

    /**
     * volatile because the HTTP server's handler thread reads the latches that the test thread
     * replaces for each manager.
     */
    private volatile CountDownLatch requested, release;

    @Test
    public void cancelStopsARunningExpansionAndLaterLoads() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Signals that the manager's request has arrived, then holds the response for up to 10 s
        // until released; a failure while sending is ignored, since the client may already have
        // gone.
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                byte[] body = "http://127.0.0.1/a.mp3\n".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // the client has gone: cancelled
            }
        });
        server.start();
        // Port 0 let the server take a free port, which remoteUrl now names.
        remoteUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
        try {
            for (Manager m : BOTH) {
                received.clear();
                requested = new CountDownLatch(1);
                release = new CountDownLatch(1);
                // Started through the remote subclass, so EXPAND requests the slow playlist and
                // blocks inside the handler.
                ServiceController<?> c = start(m.remote, expandIntent(m, "x.json"));
                assertTrue(requested.await(10, TimeUnit.SECONDS));
                // While the request is held, the manager reports loading, saving and expanding all
                // at once.
                assertArrayEquals(new boolean[] {true, true, true}, m.flags.apply(app));
                // CANCEL arrives while the job is blocked; only then is the response released, so
                // the expansion is cancelled rather than finished.
                c.withIntent(new Intent(m.prefix + "action.CANCEL", null, app, m.remote)).startCommand(0, 2);
                release.countDown();
                assertBroadcast(m, "ERROR", PlaylistStatus.CANCELLED_EXPANDING, await(1));
                c.withIntent(intent(m, "LOAD", "x.json")).startCommand(0, 3);
                // A LOAD sent after the cancel also answers ERROR, with CANCELLED_LOADING, and all
                // flags are clear afterwards.
                assertBroadcast(m, "ERROR", PlaylistStatus.CANCELLED_LOADING, await(2));
                assertArrayEquals(new boolean[] {false, false, false}, m.flags.apply(app));
            }
        } finally {
            // Stopping with no delay frees the port even when an assertion has failed.
            server.stop(0);
        }
    }
}
