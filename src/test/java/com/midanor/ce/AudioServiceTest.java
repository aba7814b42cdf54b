/*
 * Drives the player service in a Robolectric environment by calling onStartCommand directly with
 * play, pause, next, previous and stop intents, then reading back the local broadcasts it sends.
 * setUp registers durations for the asset, song and radio sources, and installs one receiver that
 * collects every broadcast. It then builds the three-tone playlist, binds the service and hands it
 * that playlist. Each test advances the main looper with idle so that preparation and completions
 * run. events() and tracksStarted() drain the collected list, so each call sees only the
 * broadcasts since the one before.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/** AudioService through its intents and binder, with MediaPlayer shadowed (tracks last 1 s). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Both URLs are known to the shadowed player only because setUp registers media info for them;
     * the missing.mp3 URL used later has none, so the player cannot open it.
     */
    private static final String SONG = "http://127.0.0.1:1/song.mp3";
    private static final String RADIO = "http://127.0.0.1:1/radio";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as the main looper delivers broadcasts, and emptied by events().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist tones;

    @Before
    public void setUp() {
        // Every asset file descriptor is one data source; URLs are known only when registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // A duration of 1000 ms and no preparation delay: each tone is ready at the next idle and
        // completes after 1000 ms of looper time.
        ShadowMediaPlayer.MediaInfo second = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), second);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), second);
        // An hour-long stream never completes within any test's idle time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        for (String action : new String[] {AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // With DEFAULT among its categories, the filter also matches broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // As Audio259393 builds its list: three tones in assets/Audio259393.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio259393/playlist_740117_591227_259393";
        expander.ownerClassName = "com.midanor.ce.Audio259393";
        tones = expander.setTracks(app, R.array.Audio259393_track_files, R.array.Audio259393_track_titles,
                R.array.Audio259393_track_descriptions, R.array.Audio259393_track_types).build();
        // Bound as the screens bind: START with the player type.
        service = Robolectric.buildService(AudioService.class).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(
                new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertTrue(binder.serviceReference.get() == service);
        service.setPlaylist(tones);
    }

    /**
     * Sends an explicit intent straight to onStartCommand, adding the track index unless it is -1.
     * It then runs due tasks without advancing time, so posted broadcasts and zero-delay
     * preparation have happened before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Advances the main looper's clock by millis and runs everything due by then; with 1000 ms
     * tones, idle(2100) lets two completions fire.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts so far as "ACTION extra" strings, then forgotten. */
    private List<String> events() {
        List<String> list = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Strips the shared action prefix, so an action ending in broadcast.TRACK_CHANGED
            // becomes TRACK_CHANGED; -9 in an entry marks a missing int extra.
            String action = i.getAction().substring("com.midanor.ce.broadcast.".length());
            switch (action) {
                case "STATE_CHANGED": list.add(action + " " + i.getStringExtra(AudioService.EXTRA_STATE)); break;
                case "TRACK_CHANGED": list.add(action + " " + i.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -9)); break;
                case "POSITION_CHANGED": list.add(action + " " + i.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -9)); break;
                case "NOW_PLAYING_TEXT_CHANGED": list.add(action + " " + i.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)); break;
                // Only ERROR reaches this branch, since the filter takes five actions.
                default: list.add(action + " " + i.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
        // Clearing here is what makes each call report only broadcasts that are new since the last
        // call.
        broadcasts.clear();
        return list;
    }

    /** The track indexes that started, in order, from TRACK_CHANGED broadcasts, and "Stopped" where playback stopped. */
    private List<String> tracksStarted() {
        List<String> tracks = new ArrayList<>();
        for (String event : events()) {
            if (event.startsWith("TRACK_CHANGED") || event.equals("STATE_CHANGED Stopped")) {
                // Keeps the last word of each event, so "TRACK_CHANGED 2" gives "2" and
                // "STATE_CHANGED Stopped" gives "Stopped".
                tracks.add(event.substring(event.lastIndexOf(' ') + 1));
            }
        }
        return tracks;
    }

    @Test
    public void playsAnAssetOfTheAudioFolderWithNotificationAndBroadcasts() {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED Tone C", "STATE_CHANGED Playing"), events());
        // events() has just emptied the list.
        assertEquals(0, broadcasts.size());
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals(1, tones.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, tones.state);

        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's content intent reopens the playlist's owner screen and marks itself
        // with fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.midanor.ce.Audio259393", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeSeekAndStop() {
        send(service.getPlayAction(), 0);
        // 300 ms into the 1000 ms tone; draining the events leaves only those from the pause
        // onward to check.
        idle(300);
        events();
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        int position = service.getCurrentPosition();
        // The position staying the same over 300 ms of looper time shows the player is no longer
        // advancing.
        idle(300);
        assertEquals(position, service.getCurrentPosition());

        // The play button sends the current index: the paused track resumes where it was.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());

        service.seekTo(800);
        idle(0);
        assertEquals(800, service.getCurrentPosition());
        // Resuming the loaded track sends neither TRACK_CHANGED nor Preparing, only the state
        // change, and the seek adds one POSITION_CHANGED.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 800"), events());

        // Stop unloads the track, so the duration falls back to -1, and the service stops itself.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
    }

    @Test
    public void nextAndPreviousPlayTheirTrackButOnlyMoveWhenStopped() {
        // Next while stopped moves the index from 0 to 1 and broadcasts the change, but starts
        // nothing.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED 1"), events());
        assertTrue(service.isStopped());

        send(service.getPlayAction(), -1);
        assertEquals("Tone C", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        assertEquals("Tone E", service.getNowPlayingText());
        // At the last track with repeat off, Next leaves index 2 and sends no TRACK_CHANGED, which
        // is why the expected list holds only one "2".
        send(service.getNextAction(), -1);
        assertEquals(2, tones.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("1", "2", "1"), tracksStarted());
    }

    @Test
    public void completionMovesOnByRepeatMode() {
        send(service.getPlayAction(), 1);
        // 2100 ms covers the end of track 1 at 1000 ms and of track 2 at 2000 ms; with repeat OFF,
        // the end of the last track stops playback on index 2.
        idle(2100);
        // OFF: the last track ends the list.
        assertEquals(Arrays.asList("1", "2", "Stopped"), tracksStarted());
        assertTrue(service.isStopped());
        assertEquals(2, tones.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, tones.repeatMode);
        send(service.getPlayAction(), 2);
        // ONE_TRACK restarts track 2 at 1000 and 2000 ms, so the start plus two restarts give
        // three "2" entries.
        idle(2100);
        assertEquals(Arrays.asList("2", "2", "2"), tracksStarted());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 restarted 100 ms before the previous idle ended, so it ends 900 ms into this one
        // and wraps to 0; track 0 then ends at 1900 ms and track 1 starts.
        idle(2000);
        assertEquals(Arrays.asList("0", "1"), tracksStarted());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheShuffleOrder() {
        tones.mode = Playlist.PlaylistMode.SHUFFLE;
        tones.shuffle();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The expected order is the one the playlist's own moves give.
        List<String> expected = new ArrayList<>();
        // Walks the playlist's own AUTOMATIC moves until moveToNext returns false; this leaves
        // tones on its last index, so playback is started explicitly at the first recorded one.
        do {
            expected.add(String.valueOf(tones.getCurrentIndex()));
        } while (tones.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        expected.add("Stopped");
        send(service.getPlayAction(), Integer.parseInt(expected.get(0)));
        // 3100 ms is enough for all three 1000 ms tones to finish and for the stop to follow.
        idle(3100);
        assertEquals(expected, tracksStarted());
    }

    @Test
    public void playsRemoteFilesAndStreamsAndReportsWhatCannotPlay() {
        Playlist web = new Playlist("web", "web", new ArrayList<>(Arrays.asList(
                new AudioItem(SONG, "Song", "", AudioItem.Type.REMOTE),
                new AudioItem(RADIO, "", "", AudioItem.Type.STREAM),
                new AudioItem("http://127.0.0.1:1/missing.mp3", "Missing", "", AudioItem.Type.REMOTE))));
        service.setPlaylist(web);
        send(service.getPlayAction(), 0);
        // A REMOTE file is played from its URL, and the service reports that as streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // An item with an empty title shows the track_has_no_title text instead.
        assertEquals(app.getString(R.string.track_has_no_title), service.getNowPlayingText());
        events();

        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        // ERROR comes last, so the screens' title shows the message rather than the stop.
        List<String> events = events();
        // The stop is second to last, and the error message, formatted with the track's title, is
        // last.
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
        assertEquals("ERROR " + app.getString(R.string.unable_to_play_track, "Missing"), events.get(events.size() - 1));
    }

    @Test
    public void takesAPlaylistHandedOverByAManager() {
        // A PLAY for a playlist the service does not hold loads it and waits.
        Intent load = new Intent("load", null, app, Audio259406_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "other")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(0);
        // The load intent was started and nothing plays while the playlist is awaited.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = new Playlist("other", "Audio259393/other", new ArrayList<>(Arrays.asList(
                new AudioItem("tone_a.wav", "A", "", AudioItem.Type.ASSET),
                new AudioItem("tone_e.wav", "E", "", AudioItem.Type.ASSET))));
        // A playlist whose ID is not "other" is taken but leaves playback stopped; only the
        // awaited playlist starts the pending index 1, whose title is E.
        AudioService.onPlaylistLoaded(tones);
        idle(0);
        assertTrue(service.getPlaylist() == tones && service.isStopped());
        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertTrue(service.getPlaylist() == other && service.isPlaying());
        assertEquals("E", service.getNowPlayingText());
    }
}
