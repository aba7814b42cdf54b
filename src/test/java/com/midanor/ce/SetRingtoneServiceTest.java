/*
 * Runs SetRingtoneService directly with the extras the screens send and judges it three ways: by
 * the action it broadcasts on LocalBroadcastManager, by the bytes written to the public sound
 * folders, and by the default URI RingtoneManager reports, resolved back to a MediaRows row.
 * runService, registerMediaStore and defaultSoundFile are static so that SetAsSoundScreensTest can
 * reuse them after its screens start the service. Tests cover an asset set as all three sound
 * types, a download from a local HttpServer, and failures that must leave earlier defaults, rows
 * and files as they were.
 */
package com.midanor.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The two actions runService listens for; they must equal the strings the service broadcasts.
     */
    private static final String SET = "com.midanor.ce.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.midanor.ce.SetRingtoneService.ERROR";
    private static final String ASSET_FOLDER = "Audio259393";
    private static final String ASSET = "tone_a.wav";

    /** Stands in for the system's media store: keeps the rows added, numbered from 1. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows in insert order, so the row with id n sits at index n - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Only insert keeps anything; every other operation answers empty.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new list size, so the second insert into the audio table returns that
            // URI with /2 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaRows media;

    @Before
    public void setUp() {
        media = registerMediaStore();
    }

    /** Puts a {@link MediaRows} where the system's media store would answer. */
    static MediaRows registerMediaStore() {
        // Registering under MediaStore.AUTHORITY routes the service's media-store inserts to a new
        // MediaRows, which is returned so tests can read its rows.
        return Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY).get();
    }

    /** Runs the service on a started intent, as Android would, and returns the action it broadcast. */
    static String runService(Intent intent) throws InterruptedException {
        final List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // The receiver is registered before the service starts, so a broadcast sent during
        // onStartCommand is not missed.
        broadcasts.registerReceiver(receiver, filter);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // LocalBroadcastManager delivers through the main looper, so the loop idles it every 10 ms
        // until an action arrives or ten seconds pass. Work the service finishes after
        // startCommand returns can still be seen.
        for (long end = System.currentTimeMillis() + 10000; actions.isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistering before the assertion means a failing test still leaves no receiver behind.
        broadcasts.unregisterReceiver(receiver);
        // Exactly one action is expected; getting both SET and ERROR fails here.
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    /** The file that the default sound of the type names through the media store. */
    static File defaultSoundFile(MediaRows media, int type) {
        // Resolves the stored default URI to its row through the id. For example, id 3 reads
        // rows.get(2) and returns the DATA path written there.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        return new File(row.getAsString(MediaStore.MediaColumns.DATA));
    }

    /** Starts the service with the extras the screens put. */
    private String setAsSound(AudioItem item, String folder, int type) throws Exception {
        return runService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.midanor.ce.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.midanor.ce.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.midanor.ce.SetRingtoneService.RINGTONE_TYPE", type));
    }

    private File defaultSoundFile(int type) {
        return defaultSoundFile(media, type);
    }

    @Test
    public void assetBecomesRingtoneNotificationAndAlarm() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // The asset is read from the source tree, relative to the working directory, to compare
        // bytes with the copy.
        byte[] asset = Files.readAllBytes(Paths.get("src/main/assets", ASSET_FOLDER, ASSET));
        for (int i = 0; i < types.length; i++) {
            assertEquals(SET, setAsSound(new AudioItem(ASSET, "Tone", "", AudioItem.Type.ASSET), ASSET_FOLDER, types[i]));
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), ASSET);
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            assertEquals(file, defaultSoundFile(types[i]));
            // Each call inserts one row, so loop pass i reads row i.
            ContentValues row = media.rows.get(i);
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
            // (i + 1) % 3 checks a second flag on each row: for i = 2 that is IS_RINGTONE, which
            // must be false on the alarm row.
            assertFalse(row.getAsBoolean(flags[(i + 1) % 3]));
        }
        // Each type keeps its own default.
        assertEquals(Environment.DIRECTORY_RINGTONES,
                defaultSoundFile(RingtoneManager.TYPE_RINGTONE).getParentFile().getName());
    }

    @Test
    public void remoteFileIsDownloadedAndSet() throws Exception {
        final byte[] body = "RIFF remote tone".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // exchange.close() closes the response body after the write.
        server.createContext("/sounds/bell.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/bell.wav";
            // A REMOTE item is downloaded; the saved file takes the last URL segment, bell.wav.
            assertEquals(SET, setAsSound(new AudioItem(url, "Bell", "", AudioItem.Type.REMOTE), ASSET_FOLDER,
                    RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
        }
        // The file is read after the server stops, so it must already be stored on disk.
        File file = defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "bell.wav"), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unreadableFileGivesErrorAndKeepsDefaults() throws Exception {
        // A first successful set gives the failures below an existing default that they must not
        // change.
        assertEquals(SET, setAsSound(new AudioItem(ASSET, "Tone", "", AudioItem.Type.ASSET), ASSET_FOLDER,
                RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);

        // A server with no contexts answers 404 on every path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.wav";
            assertEquals(ERROR, setAsSound(new AudioItem(missing, "Gone", "", AudioItem.Type.REMOTE), ASSET_FOLDER,
                    RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop(0);
        }
        // An asset that is not there, first as ringtone over the one just set, then as alarm.
        assertEquals(ERROR, setAsSound(new AudioItem("missing.wav", "Tone", "", AudioItem.Type.ASSET), ASSET_FOLDER,
                RingtoneManager.TYPE_RINGTONE));
        assertEquals(ERROR, setAsSound(new AudioItem("missing.wav", "Tone", "", AudioItem.Type.ASSET), ASSET_FOLDER,
                RingtoneManager.TYPE_ALARM));

        // The ringtone default is unchanged, the alarm still has none, the failed calls added no
        // row, and the ringtones folder holds only the first asset.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(1, media.rows.size());
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        assertArrayEquals(new String[]{ASSET}, ringtones.list());
    }
}
