/*
 * Plays a playlist's tracks, whether bundled assets, remote files or streams, with one MediaPlayer
 * at a time, driven by start intents (onStartCommand) and by bound clients calling its public
 * methods. Every change of state goes through setState, which mirrors the state into the playlist,
 * broadcasts it locally and moves the service into or out of the foreground. Playlists arrive from
 * manager threads through the static handOver, which posts takePlaylist onto the main-thread
 * handler. A PLAY for a playlist the service lacks is parked in waitingPlaylistId and
 * waitingTrackIndex until takePlaylist gets that playlist. All player callbacks and state changes
 * are meant to run on the main thread.
 */
package com.midanor.ce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's audio folder,
 * remote files and live streams. Screens bind to it (through {@link ServiceBinder}) and start it
 * with the play, pause, stop, next and previous actions; it reports what it does through
 * LocalBroadcastManager and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; screens read the name sent with STATE_CHANGED. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.midanor.ce.audio.action.START";
    /**
     * The actions onStartCommand dispatches on; an intent with any other action only updates
     * playerType.
     */
    static final String ACTION_PLAY = "com.midanor.ce.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.midanor.ce.audio.action.PAUSE";
    static final String ACTION_STOP = "com.midanor.ce.audio.action.STOP";
    static final String ACTION_NEXT = "com.midanor.ce.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.midanor.ce.audio.action.PREVIOUS";

    /**
     * TRACK_INDEX, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are read by onPlay, PLAYER_TYPE by onBind
     * and onStartCommand; the rest travel out with the broadcasts below.
     */
    static final String EXTRA_TRACK_INDEX = "com.midanor.ce.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.midanor.ce.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.midanor.ce.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.midanor.ce.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.midanor.ce.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.midanor.ce.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.midanor.ce.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.midanor.ce.extra.ERROR_MESSAGE";

    /**
     * All of these go through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's
     * IntentFilter must list that category or it will not match.
     */
    static final String BROADCAST_STATE_CHANGED = "com.midanor.ce.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.midanor.ce.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.midanor.ce.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.midanor.ce.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.midanor.ce.broadcast.ERROR";

    /** Extra of the notification's intent that tells the screen it was opened from there. */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Id of the channel that onCreate registers on Android O and later; the notification builder
     * always names it.
     */
    static final String NOTIFICATION_CHANNEL = "com.midanor.ce.audio";

    /** The running instance, which the playlist managers hand their playlists to. */
    private static volatile AudioService running;

    /**
     * The player type (a {@link PlayerType} ordinal) the last start, bind or client asked for;
     * sent back with every STATE_CHANGED.
     */
    public int playerType;

    /**
     * Main-thread handler: handOver posts takePlaylist on it, and onDestroy clears everything
     * still queued.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; resume and isTrackLoaded rely on it, since start
     * and position calls are valid only after preparation.
     */
    private boolean prepared;
    /**
     * Set by play before loading begins and never cleared, so it still names the last track after
     * a stop or a failure.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    /** A PLAY for a playlist the service does not hold waits here until a manager loads it. */
    private String waitingPlaylistId;
    /**
     * -1 means the waiting PLAY named no track, so the handed-over playlist's current index (at
     * least 0) is used.
     */
    private int waitingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published here so that handOver, called from worker threads, can reach this instance;
        // the field is volatile for that cross-thread read.
        running = this;
        // Notification channels exist only from API 26; on older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated; then no action matches and nothing happens but the return.
        String action = (intent != null) ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Next and previous move the playlist's index only when the playlist allows it (false
            // at an end without repeat, for instance); changeTrack runs only after a real move.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                changeTrack();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service for
        // this command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only clears the static reference when it still points here, so a newer instance that
        // replaced it stays reachable.
        if (running == this) {
            running = null;
        }
        // Drops queued takePlaylist posts so none run after destruction.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        // Removes the ongoing notification as well.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * PLAY: TRACK_INDEX (or, without one, the current track) of the playlist. The paused current
     * track resumes and the one already playing goes on; any other track starts from its
     * beginning. A PLAY naming another playlist (PLAYLIST_ID) sends its PLAYLIST_LOAD_INTENT and
     * plays once a manager hands that playlist over.
     */
    private void onPlay(Intent intent) {
        // -1 stands for no track given.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds playlist "a" and PLAY arrives with id "b" and index 3; the
        // service records b and 3, fires the load intent, and takePlaylist plays track 3 once b is
        // handed over. Without a load intent the PLAY is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing waiting, so a later hand-over of that
                    // playlist is not played as if asked for.
                    waitingPlaylistId = null;
                }
            }
            // Returns in every case here; the playlist held now is never played for a PLAY naming
            // another one.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A playlist with no current track yet (index -1) starts from its first one.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Same track while not stopped: Preparing or Playing carries on untouched, Paused resumes.
        // A stopped service, or a different track, goes to play and starts from the beginning.
        if (state != PlaybackState.Stopped && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            play(index);
        }
    }

    /** After next or previous: plays the new current track, or only announces it when stopped. */
    private void changeTrack() {
        // When stopped, the move is only announced, so screens show the new track without playback
        // starting.
        if (state == PlaybackState.Stopped) {
            broadcastTrackChanged(playlist.getCurrentIndex());
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    /** Loads track index of the playlist into a new MediaPlayer and starts it once prepared. */
    private void play(int index) {
        // An index the playlist yields no item for does nothing, so whatever is playing keeps
        // playing.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first so two never exist; this also resets prepared, which
        // onPrepared sets again for the new one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while playing, so playback keeps going with the screen off;
        // the app needs the WAKE_LOCK permission for this.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED goes out before loading, so even a track that fails to load is announced
        // before its ERROR.
        broadcastTrackChanged(index);
        try {
            if (item.isAsset()) {
                // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; without a
                // folder the uri alone is the asset path.
                String folder = (playlist.audioFolder != null) ? playlist.audioFolder : "";
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    // Start offset and length are needed because the descriptor refers to a region
                    // of a larger file, not a file of its own.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns or throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing must be set before prepareAsync so onPrepared finds it and starts
            // playback; it also puts the service into the foreground with the notification.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also catches the IllegalStateException or IllegalArgumentException
            // setDataSource can throw; every failure ends in stop and an ERROR broadcast.
            fail("cannot load", e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when paused meanwhile, so a later resume starts the player directly.
        prepared = true;
        // A pause that came while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Moves on by the playlist's repeat mode and play order; stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply repeat and play order; when it reports no next track,
        // playback stops and the service may end.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra, null);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    /** Stops, then reports ERROR (after STATE_CHANGED, so the message is what stays shown). */
    private void fail(String reason, Throwable cause) {
        Log.w("AudioService", "Cannot play " + currentItem + ": " + reason, cause);
        // stop() comes first so its STATE_CHANGED precedes the ERROR; the title falls back to the
        // item's string form.
        stop();
        String title = (currentItem != null && currentItem.title != null && !currentItem.title.isEmpty())
                ? currentItem.title : String.valueOf(currentItem);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
    }

    private void pause() {
        // Pausing while already Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The player keeps preparing; onPrepared then sees Paused and does not start it.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Not yet prepared: going back to Preparing lets onPrepared start playback when
        // preparation finishes.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /** Releases the player; the service ends once no screen is bound. */
    private void stop() {
        releasePlayer();
        // Avoids a second STOPPED broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // stopSelf only ends a started service; while clients are bound it keeps running.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so isTrackLoaded is false after any release.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so whoever holds the playlist sees it without
            // the service.
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Foreground with a fresh notification on every Playing or Preparing change; Paused and
        // Stopped leave the foreground and remove the notification.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    /** The notification while playing: the track's text; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        Intent open;
        // Tapping opens the activity that owns the playlist, or else the app's launch activity.
        if (playlist != null && playlist.ownerClassName != null) {
            open = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra(EXTRA_FROM_NOTIFICATION, true);
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(AppInfo.getAppName(this, AppInfo.getAppNameId(this)))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
    }

    private void broadcastTrackChanged(int index) {
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** A manager loaded playlist; a running instance takes it (see {@link #takePlaylist}). */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A manager expanded playlist; a running instance takes it (see {@link #takePlaylist}). */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their worker thread; the service takes the list on the main one. */
    private static void handOver(final Playlist newPlaylist) {
        // The static field is read once, so a concurrent onDestroy that nulls it cannot change the
        // instance used below.
        final AudioService service = running;
        if (service != null && newPlaylist != null) {
            // Posted to the main thread so the playlist changes on the same thread as the player
            // callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Takes a playlist a manager handed over: the one a waiting PLAY asked for, whose track then
     * plays, or any when the service holds none (played at once under {@link #setAutoStart}).
     * A service that already holds a playlist keeps it; the screens hand over their own copies.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // The service may have been destroyed or replaced between the post and this run.
        if (running != this) {
            return;
        }
        // With no PLAY waiting, waitingPlaylistId is null and this test fails, so only the branch
        // below can apply.
        if (newPlaylist.id != null && newPlaylist.id.equals(waitingPlaylistId)) {
            waitingPlaylistId = null;
            setPlaylist(newPlaylist);
            // Example: a waiting index of 3 plays track 3; a waiting index of -1 plays the
            // playlist's current track, or track 0 when it has none.
            play((waitingTrackIndex != -1) ? waitingTrackIndex : Math.max(newPlaylist.getCurrentIndex(), 0));
        } else if (playlist == null) {
            setPlaylist(newPlaylist);
            if (autoStart) {
                play(Math.max(newPlaylist.getCurrentIndex(), 0));
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes playlist the one played from now on. The loaded track goes on; moves and the next
     * track follow the new list.
     */
    public void setPlaylist(Playlist playlist) {
        // Neither the player nor currentItem is touched, and playlist.state is only written by the
        // next setState.
        this.playlist = playlist;
    }

    /** Whether a playlist a manager hands to a service without one starts playing at once. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the repeat mode reads as OFF and the mode as SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the repeat mode of the playlist played. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Clients use these getters to build start intents instead of reading the constants directly.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when a track is prepared, so its duration and position are known. */
    public boolean isTrackLoaded() {
        // Both are needed: prepared stays true only until the player is released.
        return player != null && prepared;
    }

    /** True when the loaded track comes over the network (a remote file or a live stream). */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebLink();
    }

    /** The track last loaded (it stays after a stop), or null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Length of the loaded track in ms, or -1 when none is loaded (or a stream has none). */
    public int getDuration() {
        // Example: no prepared track gives -1 here and in getCurrentPosition, without calling the
        // player.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** Position in the loaded track in ms, or -1 when none is loaded. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the loaded track to ms and broadcasts POSITION_CHANGED; nothing when none is loaded. */
    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            // POSITION_CHANGED is sent right after the seek call, not when the player reports the
            // seek done.
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /** The loaded track's title ("untitled" without one), or "" when no track was loaded. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title gives the untitled string resource.
        if (currentItem.title == null || currentItem.title.isEmpty()) {
            return getString(R.string.track_has_no_title);
        }
        return currentItem.title;
    }
}
