/*
 * Runs a music-player screen: it lists a playlist, binds AudioService to play it, and keeps the
 * seek bar, time labels, play/pause buttons and shuffle/repeat indicators in step with the
 * service. A non-expandable playlist is built at once from resource arrays, while an expandable
 * one is loaded or expanded by Audio259393_PlaylistManager, whose answers arrive as local
 * broadcasts. onStart binds the service and registers three receivers, and onStop saves, unbinds
 * and unregisters them. Shuffle and repeat modes persist in shared preferences and are reapplied
 * to each new playlist. Context-menu choices set sounds after permission checks, share, download,
 * or show fetched track info.
 */
package com.midanor.ce;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener of the player buttons wired in onCreate, and as
 * PlaylistAdapter's row-click and context-menu listener, so taps and long-presses on rows come
 * back here as onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio259393 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Controls for playing audio
    private ImageButton pauseButton, playButton;
    /**
     * These views are looked up on first use by their setters. trackTitleView is reset to null in
     * playTrack and onStop, so the next setTrackTitle finds the current view again; seekBar is
     * looked up afresh in each updatePlaybackUi and cleared in onStop.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;

    /**
     * Filled from the binder when serviceConnection connects and cleared in onDestroy. It stays
     * null until the bind completes, so its uses here check it first. onServiceDisconnected leaves
     * it set and only clears serviceBound.
     */
    private AudioService audioService = null;
    /**
     * Set only by cacheConnection. While it is null, the download, queue and delete menu actions
     * send intents to AudioCacheService instead of calling it directly, and cancelling a download
     * does nothing.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. This keeps any receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist shown in the list. After onServiceConnected it may be the very object the
     * service plays; otherwise the two are compared with isSamePlaylist, which is how
     * isPlayingPlaylist decides whether service state belongs on this screen.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled and dropped in onStop, so a background cache reconciliation stops looping once the
     * activity is hidden.
     */
    private CacheSyncTask cacheTask;

    /**
     * Holds the toolbar refresh item while the menu keeps it, and is null when refreshAvailable
     * was false and the item was removed. startRefreshAnimation needs it to swap in the progress
     * view.
     */
    private MenuItem refreshItem;
    private boolean refreshAvailable;
    /**
     * Records that a refresh animation was asked for before refreshItem existed, so
     * onCreateOptionsMenu can replay it. It is also saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It chooses
     * between building the playlist in place and loading or expanding it, and it gates the save in
     * onStop and the resync in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * State of the track info dialog (id 2). It is copied into the instance state and read back in
     * onCreate, so the dialog's text and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 shows. A non-null value means
     * a fetch is pending, and onCreate treats a restored one as a reason to load the playlist with
     * a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The loader that onPrepareDialog starts for dialog 3. Cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfoDialog clears it once a result comes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a live stream's uri with this value to decide whether the stream's info
     * is fetched again. It is volatile, so every thread reads the latest write, and it is saved
     * under LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * Asks for track 0 to start once the service and the playlist are both ready. onCreate sets it
     * false, and it is cleared after its one use.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    int appNameId = -1;

    private CacheServiceLink cacheServiceLink;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or by updatePlaylistView, whichever finds both a playlist and a
     * service first, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors the text last put in the track title view. It is kept even when the view is missing
     * and is saved under StatusText. Several checks compare it with the no_track string to tell
     * the placeholder from real text.
     */
    private String statusText;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * A pending sound request. pendingRequestCode holds the kind (1 ringtone, 2 notification, 3
     * alarm) and doubles as the permission request code, and pendingTrackIndex holds the track
     * position. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message changes the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. applyThemeColors replaces them when the toolbar
     * theme or the swatch supplies a color, and it makes inactiveColor derive from activeColor.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * serviceBound is true after onServiceConnected, and serviceBinding marks a bindService call
     * that may not have connected yet. onStart binds only when both are false and onStop unbinds
     * when either is true, so each bindService is paired with one unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when the context menu is built and when its items are handled.
     * shareInToolbar instead decides whether the options menu keeps the share item as a toolbar
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;

    /**
     * Current phase of the time-label blink, flipped on each blinker run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     * showTrackInfoDialog and the dialog 3 paths rely on this to touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the material parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds a share line for a track: the title, then the album, artist and year that are
     * present, in parentheses and joined by commas, then the uri when the item is a web link.
     * Without a title the uri is used alone. For title Song, no album, artist Band and year 1999
     * the text is Song (Band, 1999), which is passed into the listening_to string; a null item
     * passes an empty string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album, artist = audioItem.artist,
                        year = audioItem.year;
                final boolean hasAlbum = (album != null && album.length() > 0),
                        hasArtist = (artist != null && artist.length() > 0),
                        hasYear = (year != null && year.length() > 0);
                nowPlayingText = title;
                // The opening parenthesis is added only when at least one of the three fields is
                // present, so a bare title gets no empty pair of brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + year;
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // A web link gets a space and its uri appended, e.g. Song (Band) followed by the
                // uri.
                if (audioItem.isWebLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else {
                // With no title the uri is shown on its own, and an empty or null uri leaves the
                // text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(com.midanor.ce.R.string.listening_to, nowPlayingText);
    }

    // Constant flags; the calls are kept where they are made.
    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isCacheTrackingEnabled() {
        return false;
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Receives the AudioService binder. On connect it refreshes the player views, resumes the
     * pause blink, reconciles the shown playlist with the service's and starts any requested
     * autoplay, then redraws the shuffle and repeat icons from the saved settings.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through ServiceBinder's serviceReference, and get() may
            // return null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the views first show whatever the
            // service was playing at connect time.
            updatePlaybackUi();
            isSeekLoggingEnabled();
            if (audioService != null) {
                // A service that is paused on this screen's playlist restarts the blinking time
                // label, as the Paused broadcast does.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist mediaPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist,
                    // so later play commands have tracks to work on.
                    if ((mediaPlaylist == null) || (mediaPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoStart(isCacheTrackingEnabled());
                    } else {
                        // When the service already plays the same playlist, the screen adopts the
                        // service's object, so both share the current index and state and the
                        // adapter is pointed at it. A different playlist in the service is left
                        // untouched.
                        if (playlist.isSamePlaylist(mediaPlaylist)) {
                            playlist = mediaPlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoStart(isCacheTrackingEnabled());
                            isCacheTrackingEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(mediaPlaylist);
                            }
                        }
                    }
                    isCacheTrackingEnabled();
                    // An explicit autoplay track takes precedence over autoPlayFirst. Both are
                    // cleared here, so autoplay happens once even if updatePlaylistView runs
                    // later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else {
                        if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                }
            }
            // The icons come from preferences rather than from the playlist, so they show the last
            // saved choice even when the service kept its own playlist.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder, points it at audio_cache.dat as its current file, and
     * calls mergeAndDelete with Audio259393_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio259393_cache.dat");
            isCacheTrackingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // On disconnect cacheBound is cleared and cacheServiceLink is dropped, while
            // cacheService keeps its reference.
            cacheBound = false;
            cacheServiceLink = null;
            isCacheTrackingEnabled();
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. It is started when
     * playback pauses and ended by stopBlinking, which leaves the label visible. A run does
     * nothing while currentTimeView has not been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Applies a shuffle mode to both the shown playlist and the service's playlist, then updates
     * the icon, saves the mode and shows the message. When the service's list already has the same
     * order as the shown one after the first shuffle, it is not shuffled a second time, so the
     * playback order matches the list on screen.
     */
    private void setShuffleMode(final Playlist.PlaylistMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.mode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist mediaPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (mediaPlaylist != null) {
            mediaPlaylist.mode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!mediaPlaylist.hasSameOrder(playlist)) {
                        mediaPlaylist.shuffle();
                    }
                } else {
                    // With no local playlist, the service's list is shuffled on its own.
                    mediaPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE with commit, which writes synchronously, so
                // getSavedShuffleMode reads the new value right after.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; button taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the shared toast on first use and afterwards only changes its text. Empty or null
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so true is returned;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request and explains why system-settings access is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes from the pending
     * fields. Cancel, back or an outside tap clears them.
     */
    private void requestWriteSettingsAndSet(final int whichRingtone, final int itemIndex) {
        pendingRequestCode = whichRingtone;
        pendingTrackIndex = itemIndex;
        showPermissionDialog(getString(com.midanor.ce.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.midanor.ce"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks storage permission for a sound request. The pending fields are set first because the
     * permission request reuses the kind (1, 2 or 3) as its request code, and
     * onRequestPermissionsResult reads the track index back from these fields. When permission is
     * already granted, the kind maps to a RingtoneManager type; any other kind only clears the
     * pending fields.
     */
    private void setAsSoundWithPermission(final int whichRingtone, final int itemIndex) {
        pendingRequestCode = whichRingtone;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the dialog explains first and OK then sends
            // the request; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(com.midanor.ce.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case (DialogInterface.BUTTON_POSITIVE):
                                        ActivityCompat.requestPermissions(Audio259393.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case (DialogInterface.BUTTON_NEGATIVE):
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
            // The pending fields stay set here. onRequestPermissionsResult or the dialog's cancel
            // path clears them.
            return;
        }
        switch (whichRingtone) {
            case 1: {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument.
     * cancelListener covers dismissal by back or an outside tap.
     */
    private void showPermissionDialog(String request,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller says playing and the
     * service plays this screen's playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.midanor.ce.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.midanor.ce.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml. With lastHtml null, any non-null uri
     * counts as new.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null) && (!uri.equals(lastHtml));
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Receives a track info result and shows it in dialog 2. The task and item fields are cleared
     * first, so cancelling the progress dialog afterwards no longer cancels anything. The rest is
     * posted to handler, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Dismisses progress dialog 3 before the info dialog is shown.
                                 removeDialog(3);
                                 // Compared by reference, so both null and the TrackInfo.empty()
                                 // object fall through to the plain-title branch.
                                 if ((info != null) && (info != TrackInfo.empty())) {
                                     String newLine = System.getProperty("line.separator");
                                     // With now-playing text, the title becomes the track title, a
                                     // blank line, and then that text.
                                     if (info.getNowPlaying().length() > 0) {
                                         trackInfoTitle = item.title + newLine + newLine + info.getNowPlaying();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     // Builds five lines from format strings: online or offline
                                     // status (a status of 0 gives offline), current and unique
                                     // listeners, peak listeners, maximum listeners and bitrate.
                                     trackInfoShoutcast = getString(info.status != 0 ? com.midanor.ce.R.string.metadata_status_online
                                             : com.midanor.ce.R.string.metadata_status_offline)
                                             + newLine + getString(com.midanor.ce.R.string.metadata_current_listeners,
                                             Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                             + newLine + getString(com.midanor.ce.R.string.metadata_peak_listeners,
                                             Integer.valueOf(info.peakListeners))
                                             + newLine + getString(com.midanor.ce.R.string.metadata_max_listeners,
                                             Integer.valueOf(info.maxListeners))
                                             + newLine + getString(com.midanor.ce.R.string.metadata_bitrate,
                                             Integer.valueOf(info.bitrate));

                                 } else {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 // Artist, album and year are emptied here, so onPrepareDialog
                                 // hides those rows; this path shows only title, stream details
                                 // and description.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // showDialog creates dialog 2 once through onCreateDialog, and
                                 // onPrepareDialog then fills it from the fields set above.
                                 showDialog(2);
                                 hasNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint, and SHUFFLE keeps the current
     * drawable and tints it active. Any other mode sets the drawable and the inactive tint and
     * returns before the shared tint line.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(com.midanor.ce.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int modeColor = inactiveColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.midanor.ce.R.drawable.ic_shuffle_black_24dp));
                    modeColor = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    modeColor = activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.midanor.ce.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK uses the repeat-one
     * drawable tinted active, and ALL_TRACKS uses the plain drawable tinted active. For these
     * three cases the last setColorFilter applies modeColor after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(com.midanor.ce.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int modeColor = inactiveColor;
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.midanor.ce.R.drawable.ic_repeat_black_24dp));
                    modeColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.midanor.ce.R.drawable.ic_repeat_one_black_24dp));
                    modeColor = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.midanor.ce.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getAttrColor(this, com.midanor.ce.R.attr.colorPrimary));
                    modeColor = activeColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.midanor.ce.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf throws IllegalArgumentException for a
     * stored name that is not a constant and never returns null, so the fallback to the playlist,
     * then the service, then OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = (playlist != null) ? playlist.repeatMode :
                    (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getSavedRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        final SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.mode :
                    (audioService != null) ? audioService.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and onto the local playlist, whereas
     * shuffle is set on the playlist objects. Both modes are saved in the same preferences file.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Starts SetRingtoneService for one track after these guards, in order: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and, for the
     * ringtone type only, a device with phone hardware. A failed guard shows a toast and stops.
     */
    private void setAsRingtone(int itemIndex, int type) {
        boolean ready = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (ready) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than the three
                        // RingtoneManager ones, but the callers here pass only those.
                        Toast.makeText(this, getString(com.midanor.ce.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isCellularDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, com.midanor.ce.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, audio folder and type travel as extras. SetRingtoneReceiver is
                    // registered for the RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.midanor.ce.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.midanor.ce.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.midanor.ce.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, com.midanor.ce.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, com.midanor.ce.R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(com.midanor.ce.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and updates it when found; a missing view is skipped silently.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.midanor.ce.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Plays the track at an adapter position. The local playlist's index is set first, then the
     * service gets this playlist and a play intent carrying TRACK_INDEX. If the activity is not
     * bound, it binds with that intent and onServiceConnected refreshes the views; otherwise
     * updatePlaybackUi does it now. With no service yet, only the playlist index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = (adapter != null) ? adapter.getItem(index) : null;
        // A null item from the adapter stops here, before the service is touched.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.midanor.ce.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Sets up the player controls and the list, restores dialog and title state, reads the
     * autoplay request, and obtains the playlist. A playlist that is not expandable is built at
     * once from resource arrays; otherwise it is requested from Audio259393_PlaylistManager. If
     * the manager is already loading, as after recreation, no new load starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent;
        boolean showingInfo = false;
        setToolbarTitle(com.midanor.ce.R.string.Audio259393_activity_title);
        // The controls are inflated from a ViewStub, and setting NO_ID keeps the inflated root's
        // own id.
        ViewStub podcastControls = (ViewStub) findViewById(com.midanor.ce.R.id.music_controls);
        if (podcastControls != null) {
            podcastControls.setLayoutResource(com.midanor.ce.R.layout.music_controls);
            podcastControls.setInflatedId(View.NO_ID);
            View inflated = podcastControls.inflate();
            if (inflated == null) {
                podcastControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached for updatePlayPauseVisibility; the other buttons are only
        // wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.midanor.ce.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.midanor.ce.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = null;
        button = (ImageButton) findViewById(com.midanor.ce.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.midanor.ce.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.midanor.ce.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.midanor.ce.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView must exist in the layout, since this call and later adapter lookups use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(com.midanor.ce.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appNameId as not yet read from AppInfo.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // The keys here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not loading, expandability is decided from the track type and file
        // arrays.
        if (!Audio259393_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.midanor.ce.R.array.Audio259393_track_types, com.midanor.ce.R.array.Audio259393_track_files);
            if (!playlistExpandable) { // just use the expander to set up the playlist, if not expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio259393/playlist_740117_591227_259393";
                Playlist.PlaylistExpander tracksExpander = expander.setTracks(this,
                        com.midanor.ce.R.array.Audio259393_track_files,
                        com.midanor.ce.R.array.Audio259393_track_titles,
                        com.midanor.ce.R.array.Audio259393_track_descriptions,
                        com.midanor.ce.R.array.Audio259393_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.mode = getSavedShuffleMode();
                tracksExpander.repeatMode = getSavedRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // A playlist that is not expandable is ready now, so the list is filled without
                // waiting for a broadcast.
                playlist = tracksExpander.build();
                updatePlaylistView();
            } else {
                refreshAvailable = true;
                // The maximum age is one day. It drops to 0 when the track info dialog was showing
                // or loading.
                loadPlaylist((showingTrackInfo || showingInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
        } else {
            // While a load is running, a fresh start recomputes the flags and a recreated activity
            // keeps the restored ones. The refresh animation resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, com.midanor.ce.R.array.Audio259393_track_types, com.midanor.ce.R.array.Audio259393_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio259393_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.midanor.ce.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Swaps the refresh item for a progress view. Before the menu exists, refreshItem is null, so
     * the request is recorded in refreshAnimating and onCreateOptionsMenu replays it.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.midanor.ce.R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the refresh item's normal view and clears any pending request for the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Sets activeColor from the given accent, or from the toolbar theme when passed -1, keeping
     * the old value if there is no theme. inactiveColor is then derived from activeColor through
     * the theme, or equals it without one. Transport buttons, title and times take activeColor,
     * and shuffle and repeat take inactiveColor until their update methods retint them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeAttributes.getThemeResId(this, com.midanor.ce.R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeAttributes.getForegroundColor(ThemeAttributes.getThemedContext(this, theme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeAttributes.getThemeResId(this, com.midanor.ce.R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, theme), activeColor);
        }
        final ImageView playImage = (ImageView) findViewById(com.midanor.ce.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(com.midanor.ce.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(com.midanor.ce.R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        final TextView position = (TextView) findViewById(com.midanor.ce.R.id.time_current);
        if (position != null) {
            position.setTextColor(activeColor);
        }
        final ImageView prevImage = (ImageView) findViewById(com.midanor.ce.R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(com.midanor.ce.R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) findViewById(com.midanor.ce.R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(com.midanor.ce.R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView duration = (TextView) findViewById(com.midanor.ce.R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls' background alone. statusBarColor becomes the
     * accent, and a value of -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(com.midanor.ce.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    /**
     * Builds the two managed dialogs: 3, an indeterminate progress dialog shown while track info
     * loads, and 2, the track info view. The framework keeps each dialog after creating it and
     * calls onPrepareDialog on every show; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.midanor.ce.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader with interruption, forgets the
                // item, and removes the dialog so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views. It is inflated without a parent because the dialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(com.midanor.ce.R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.midanor.ce.R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is no
                                // longer saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the five sections after the title shows its heading, divider and text
                // only when its field is non-empty and hides all three otherwise, so a stream
                // shows only the rows it has.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(com.midanor.ce.R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(com.midanor.ce.R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(com.midanor.ce.R.id.artist_heading),
                            artistLine = trackInfoView.findViewById(com.midanor.ce.R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(com.midanor.ce.R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(com.midanor.ce.R.id.album_heading),
                            albumLine = trackInfoView.findViewById(com.midanor.ce.R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(com.midanor.ce.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(com.midanor.ce.R.id.year_heading),
                            yearLine = trackInfoView.findViewById(com.midanor.ce.R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(com.midanor.ce.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(com.midanor.ce.R.id.shoutcast_heading),
                            shoutcastLine = trackInfoView.findViewById(com.midanor.ce.R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(com.midanor.ce.R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(com.midanor.ce.R.id.description_heading),
                            descriptionLine = trackInfoView.findViewById(com.midanor.ce.R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(com.midanor.ce.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(com.midanor.ce.R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the new description has been laid out.
                                scrollView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The load starts here rather than in the caller, so every showDialog(3) starts
                // its own fetch. Whatever receives the result removes this dialog when it arrives.
                final AudioItem item = trackInfoItem;
                // With no item to fetch, the dialog is removed in a posted runnable, after the
                // show in progress finishes.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from lastHtml;
                        // otherwise the info dialog opens at once with no stream details.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoLoader loader = new StreamInfoLoader(new NowPlayingTrackListener(this, item));
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoCallback infoCallback = new NowPlayingTrackInfoCallback(this, item);
                        // Assets are opened as file descriptors, under audioFolder when it is set.
                        // For example, folder music and uri a.mp3 give music/a.mp3.
                        if (item.isAsset()) {
                            AssetTrackInfoLoader loader = new AssetTrackInfoLoader(infoCallback);
                            trackInfoTask = loader;
                            try {
                                String path = item.uri;
                                String audioFolder = playlist.audioFolder;
                                if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

                                loader.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         showTrackInfoDialog(item, null);
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            // Any other track is read from its uri by RemoteTrackInfoLoader.
                            RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(infoCallback);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             removeDialog(3);
                                         }
                                     }
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the display string used in the toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = com.midanor.ce.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = com.midanor.ce.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = com.midanor.ce.R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Stops any info fetch and drops the service reference before the superclass tears down, so
     * callbacks that arrive later find no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the list menu. Share is forced into the toolbar with its icon when shareInToolbar
     * is set, or removed otherwise. Refresh is kept only when refreshAvailable, and a recorded
     * animation request is replayed now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.midanor.ce.R.menu.audio_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem item = menu.findItem(com.midanor.ce.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.midanor.ce.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.midanor.ce.R.id.share);
        }
        if (refreshAvailable) {
            refreshItem = menu.findItem(com.midanor.ce.R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.midanor.ce.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items for the saved shuffle and repeat modes each time the menu is shown,
     * taking the saved preferences rather than the playlist as the source.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(com.midanor.ce.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int resId = (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        ? com.midanor.ce.R.id.shuffle_mode_off : com.midanor.ce.R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(com.midanor.ce.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId = com.midanor.ce.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        resId = com.midanor.ce.R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = com.midanor.ce.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = com.midanor.ce.R.id.repeat_mode_all;
                        break;
                    }
                }
                item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. The result decides whether the ringtone choice is
     * offered and allowed.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * statusText is updated even when the view is not found, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.midanor.ce.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist, the seek
     * bar is enabled, sized to the track duration and set to the current position, and a progress
     * tick is scheduled while playing; the title is filled in if it is blank or the no_track
     * placeholder. Otherwise every control returns to idle: bar disabled, times at 0:00, play
     * shown, no_track title, no blinking.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(com.midanor.ce.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);
                    // The title is replaced only when it is missing or the placeholder, so an
                    // error or now-playing text already shown stays.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(com.midanor.ce.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means there is no position yet, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    maxDuration = audioService.getDuration();
                    setTotalTimeText((maxDuration != -1) ? TimeFormatter.format(maxDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every second while playing, so this one
                        // post keeps the bar moving.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the thumb in either case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.midanor.ce.R.string.no_track));
                stopBlinking();
                // The list is redrawn so the rows reflect the idle state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; after that it stops the blinker and
     * leaves the label visible.
     */
    void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.midanor.ce.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Asks Audio259393_PlaylistManager to load Audio259393_playlist.json with the given
     * MAX_AGE_MILLISECS. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistServiceIntent =
                new Intent("com.midanor.ce.Audio259393.PlaylistManager.action.LOAD", null, this, Audio259393_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.FILENAME", "Audio259393_playlist.json");
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistServiceIntent);
    }

    /**
     * Starts the expansion of the resource track arrays. A seed playlist with the saved modes is
     * handed to the manager through setCurrentPlaylist before the intent, which names the four
     * arrays and asks for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent playlistServiceIntent =
                new Intent("com.midanor.ce.Audio259393.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio259393_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio259393/playlist_740117_591227_259393";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.mode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio259393_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.FILES_RES_ID", com.midanor.ce.R.array.Audio259393_track_files);
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.TITLES_RES_ID", com.midanor.ce.R.array.Audio259393_track_titles);
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.midanor.ce.R.array.Audio259393_track_descriptions);
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.midanor.ce.R.array.Audio259393_track_types);
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.FILENAME", "Audio259393_playlist.json");
        playlistServiceIntent.putExtra("com.midanor.ce.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistServiceIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter only the first time, scrolls to the
     * position that savePlaybackState stored, and then honours a pending autoplay.
     */
    void updatePlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.midanor.ce.R.layout.audio_list_row_audio259393));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist mediaPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(mediaPlaylist);
                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // a playing service, or one paused on this playlist, is left alone. The request is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else {
                if (autoPlayFirst) {
                    Playlist mediaPlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.isSamePlaylist(mediaPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Shuffle and repeat live in this fixed-name file, while the list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.midanor.ce.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the service's playlist is the same playlist as the shown one by isSamePlaylist;
     * false when either is missing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylistToService() {
        Intent intent;
        intent = new Intent("com.midanor.ce.Audio259393.PlaylistManager.action.SAVE", null, this, Audio259393_PlaylistManager.class);
        intent.putExtra("com.midanor.ce.PlaylistManager.extra.FILENAME", "Audio259393_playlist.json");
        Audio259393_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playlist's state name and its current track index in
     * this activity's preferences; updatePlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored to keep the saved index in
            // range.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // prepareCompare is called before matches on each sync.
                Playlist.prepareCompare();
                // If the service's playlist already matches the shown one, the index is not
                // remapped and only the state is copied. A service playing an unrelated playlist
                // keeps it, because the method returns before setPlaylist.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by uri. For example, current item X at old index 3 and at
                    // index 5 in the new list gives 5; not found gives -1, which isValidIndex
                    // rejects.
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.isSame(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed to the
                // service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced. EXPANDED means the last expansion was never
        // saved, so it is expanded again. SAVED is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdLoader.refreshAds();
            final PlaylistStatus status = Audio259393_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds AudioService unless it is bound or binding, registers the three
     * local receivers, and draws the controls. The bind uses the START action with PLAYER_TYPE 0
     * and BIND_AUTO_CREATE. With no service yet, updatePlaybackUi shows idle controls until
     * onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent =
                        new Intent("com.midanor.ce.audio.action.START",
                                null,
                                this,
                                AudioService.class);
                startIntent.putExtra("com.midanor.ce.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver. LocalBroadcastManager delivers
            // them only within this app.
            final IntentFilter filter = new IntentFilter("com.midanor.ce.broadcast.STATE_CHANGED");
            filter.addAction("com.midanor.ce.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.midanor.ce.broadcast.POSITION_CHANGED");
            filter.addAction("com.midanor.ce.broadcast.TRACK_CHANGED");
            filter.addAction("com.midanor.ce.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.midanor.ce.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.midanor.ce.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The five playlist manager outcomes handled by PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.midanor.ce.Audio259393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio259393_PlaylistManager.isSaving(this)) {
                savePlaylistToService();
            }
        }
        // Cancels the cache reconciliation, whose worker loop checks isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service is unbound but not stopped, so playback continues while the activity is
        // hidden. A bind that has not connected yet is given up too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Ends the refresh animation and any pending request for it.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Yields audio_event; the callers here discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.midanor.ce.R.array.activity_000_classes);
    }

    /**
     * Moves the seek bar and time label to the service's position and reposts itself after 1000 ms
     * while playing. A pause ends the chain and updatePlaybackUi starts a new one; it also ends
     * once seekBar is null, as after onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    isSeekLoggingEnabled();
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and plays
     * its current track, or track 0 without a playlist. Prev and next go through the service when
     * it plays this playlist, otherwise they move the local index and redraw the list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.midanor.ce.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.midanor.ce.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.midanor.ce.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.midanor.ce.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.midanor.ce.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.midanor.ce.R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.midanor.ce.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.midanor.ce.R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.midanor.ce.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.midanor.ce.R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.midanor.ce.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.midanor.ce.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.midanor.ce.R.id.indicator_repeat) {
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.midanor.ce.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.midanor.ce.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.midanor.ce.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches track context-menu choices: the item id is the row position and the group id is
     * the action. Groups 1 to 4 and 6 come from onCreateTrackContextMenu, and the download,
     * playback and cache groups 11 to 19 are handled here too. A handled group returns true even
     * when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // A sound choice first needs system-settings write access, then storage permission.
            // requestWriteSettingsAndSet returns through onActivityResult with code 50.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying(audioItem);
                            // An empty text falls back to listening to the app name.
                            String shareText = nowPlaying.length() == 0
                                    ? getString(com.midanor.ce.R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId)) : nowPlaying;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, com.midanor.ce.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.midanor.ce.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play: a PLAY intent with this track, the playlist id, the manager
            // prefix, the title and a PendingIntent that reloads the playlist file is wrapped in a
            // PendingIntent. That PendingIntent goes with the download, either directly to the
            // cache service or inside a DOWNLOAD intent with AUTOPLAY true. Each PendingIntent
            // takes its own code from RequestCodes.next().
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.midanor.ce.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.midanor.ce.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.midanor.ce.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.midanor.ce.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.midanor.ce.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio259393_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.midanor.ce.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio259393_PlaylistManager.createLoadIntent(this,
                                "Audio259393_playlist.json");
                        playIntent.putExtra("com.midanor.ce.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.midanor.ce.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.midanor.ce.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, com.midanor.ce.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queueing a download goes directly to the cache service when it is bound, or else
            // through a DOWNLOAD intent with AUTOPLAY false. Live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.midanor.ce.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.midanor.ce.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service plays.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Restart: the current track of the playing playlist seeks to 0 and its stored
            // progress resets, while any other track only has its stored progress reset, which
            // needs the cache service. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, either directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.removeCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.midanor.ce.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.midanor.ce.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Handles toolbar and overflow items; any item not marked handled goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        Intent intent;
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case (com.midanor.ce.R.id.goto_current_track): {
                Toast.makeText(this, com.midanor.ce.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case (com.midanor.ce.R.id.refresh): {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The repeat choices need a playlist; without one they go to the superclass.
            case (com.midanor.ce.R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case (com.midanor.ce.R.id.repeat_mode_off): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case (com.midanor.ce.R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            // The shuffle choices are applied and still passed to the superclass, because handled
            // is set to false.
            case (com.midanor.ce.R.id.shuffle_mode_off): {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case (com.midanor.ce.R.id.shuffle_mode_on): {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case (com.midanor.ce.R.id.stop): {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            }
            // Share text is the service's now-playing text when a track is loaded, skipping the
            // no_track placeholder, plus a web link's uri. Failing that it is the shown playlist's
            // current item, and otherwise listening to the app name.
            case (com.midanor.ce.R.id.share): {
                shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(com.midanor.ce.R.string.no_track)))) {
                        shareText = getString(com.midanor.ce.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isWebLink())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = formatNowPlaying(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.midanor.ce.R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes 1 to 3 are the sound kinds that setAsSoundWithPermission passed, and a grant
     * sets the pending track as that sound. The pending fields are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves dialog, refresh and title state under the keys that onCreate reads. The scroll offset
     * is read from the live view only while the info dialog shows; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(com.midanor.ce.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.midanor.ce.R.string.Audio259393_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.midanor.ce.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(com.midanor.ce.R.layout.audio_main);
    }

    /**
     * Code 50 comes back from the write-settings screen. With access now granted, the pending
     * request continues into the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case (50): {
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * screen's playlist; any other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.midanor.ce.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.midanor.ce.extra.STATE");
                intent.getIntExtra("com.midanor.ce.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that is not a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows pause and resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and time, shows play, and blanks a real title while
                    // leaving the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.midanor.ce.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(com.midanor.ce.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rereads everything from the service, which also restarts the
                    // progress tick.
                    case Playing: {
                        isUiRefreshEnabled();
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the rows reflect it.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and label to the broadcast position; with no seekBar, as after onStop,
            // nothing changes.
            if ("com.midanor.ce.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.midanor.ce.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }
            // An empty now-playing text becomes no_track. Text that arrives while the service is
            // stopped and a real title is showing is blanked, as in the Stopped case.
            if ("com.midanor.ce.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String nowPlayingText = intent.getStringExtra("com.midanor.ce.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(com.midanor.ce.R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null) && (!statusText.equals(getString(com.midanor.ce.R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR shows its message in the title.
            if (!"com.midanor.ce.broadcast.TRACK_CHANGED".equals(action)
                    && "com.midanor.ce.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.midanor.ce.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheTrackingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.midanor.ce.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.midanor.ce.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the shown playlist with the
     * manager's, apply the saved modes, sync it to the service and redraw, and LOADED also saves
     * it back and refreshes the playback views. NOT_LOADED starts an expansion, while EXPANDED and
     * ERROR_EXPANDING end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's playlist with
                // the old shown one. The service takes the new list when it had none or was
                // playing the same playlist as the old one.
                boolean serviceTakesPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio259393_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // After a load the playlist is saved back through the manager.
                    savePlaylistToService();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isUiRefreshEnabled();
                    updatePlaybackUi();
                    isSeekLoggingEnabled();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                    isCacheTrackingEnabled();
                }
            } else if ("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same test as for LOADED. No save follows here, because the expand intent
                // asked for one.
                final boolean serviceTakesPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio259393_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCacheTrackingEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.midanor.ce.Audio259393.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.midanor.ce.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Row taps with a negative index, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu using the group ids that onContextItemSelected switches on, with
     * the row position as the item id. Track info appears only when the row has an item, and the
     * ringtone choice also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6,
                            position,
                            Menu.NONE,
                            com.midanor.ce.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.midanor.ce.R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isCellularDevice()) {
                    menu.add(1,
                            position,
                            Menu.NONE,
                            com.midanor.ce.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2,
                            position,
                            Menu.NONE,
                            com.midanor.ce.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3,
                            position,
                            Menu.NONE,
                            com.midanor.ce.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            position,
                            Menu.NONE,
                            com.midanor.ce.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, off the main thread, and
     * reports to onPostExecute whether any record changed. It reads the activity's playlist and
     * services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio259393 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // It needs the playlist and a bound cache service; otherwise nothing changes.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist plays, the current item is AudioItem.empty(), and
                    // isCurrentTrack is acted on only together with playingPlaylist.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistTracks = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int playlistIndex = 0; playlistIndex < playlistTracks && !isCancelled(); playlistIndex++) {
                        final AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An available record whose file is gone, or with caching off,
                                // becomes unavailable. A DOWNLOADED record that is not available
                                // becomes available if caching is on and its file exists, and
                                // otherwise drops to NONE.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, a QUEUED item that can be downloaded is
                                // queued again. A PLAYING or STREAMING record that is not the
                                // current track of the playing playlist becomes STOPPED.
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.updateStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A service that is neither skips
                            // the update through continue.
                            if (playingPlaylist && isCurrentTrack) {
                                CacheItem.CacheItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.cacheService.updateStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file availability is reconciled, with the same rules
                    // as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
