/*
 * Runs a screen that lists audio tracks and drives playback of them through a bound player
 * service, with play, pause, seek, next, previous, shuffle and repeat controls. The track list
 * comes either straight from resource arrays or from a playlist manager service that loads or
 * expands it and answers with local broadcasts. Each reply replaces the shared playlist field,
 * hands it to the player service and redraws the list. Player state changes arrive as local
 * broadcasts that are registered in onStart and dropped in onStop, together with the service bind.
 * Track context menus can set a track as a ringtone, notification or alarm sound after permission
 * checks, share it, cache it or open a track info dialog filled by background loaders; shuffle and
 * repeat modes persist in one preference file, and list position and playback state in the
 * activity's own preferences.
 */
package com.midanor.ce;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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

public class Audio259406 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shows one row per playlist track. refreshList creates its PlaylistAdapter on first use and
	 * later only swaps the playlist in it, and most player and cache events end in
	 * notifyDataSetChanged on that adapter.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept so that savePlaybackState can read the first fully visible row and refreshList can
	 * scroll back to the saved row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It is replaced whenever the playlist manager reports a loaded or
	 * expanded list, and it is compared with the service's list through isSamePlaylist to decide
	 * whether the controls follow the player.
	 */
	private Playlist playlist;
	/**
	 * Read from the podcast preferences in onStart; the intents and service fields set in this
	 * class pass 0 as the player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
	 * consumed once, either when the service connects or in refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Together with pendingRequestCode, holds the track and sound type across a permission dialog
	 * or a trip to the system settings screen. A value of -1 means nothing is pending, and both
	 * are reset on cancel, on denial and after use.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * When true, the first track plays once both the playlist and the service are ready. onCreate
	 * resets it to false, and the service connection and refreshList clear it after use.
	 */
	private boolean pendingPlayback;
	/**
	 * Remembers that the refresh spinner should be shown once the options menu exists. It is set
	 * when updateRefreshItem runs before the menu has been created, and it is carried across
	 * restarts in the bundle.
	 */
	private boolean progressStart;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resources describe a playlist the manager can expand. It selects the
	 * loading path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity hands over a retained instance across a configuration change and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Resource id of the application name, used as the share text fallback. It stays -1 until
	 * onCreate looks it up.
	 */
	int appNameId = -1;
	/**
	 * Taken from the binder's serviceReference when the service connects and cleared only in
	 * onDestroy, so it can still be non-null while serviceBound is false.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
	 * set when onStart or playTrack calls bindService and is cleared only in onStop, which keeps
	 * onStart from binding twice and lets onStop unbind before the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the context and options menu entries. Each starts as true here and is
	 * checked both when the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Visibility toggle for the paused-time blink; each blink tick shows the time view when this
	 * is true, hides it otherwise and then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity and used to move dialog work from loader callbacks onto the thread
	 * that built the activity.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private CacheServiceLink cacheSession;
	/**
	 * Tint for active controls; applyThemeColors replaces the starting value. unselectedColor
	 * tints the idle shuffle and repeat indicators and is derived from selectedColor there.
	 */
	private int selectedColor = -536870913;
	private int unselectedColor = -536870913;
	/**
	 * A single Toast that is reused, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so every start after a stop registers a fresh instance.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The refresh menu entry, or null when the menu has none. updateRefreshItem puts a progress
	 * view in its place and stopRefreshProgress removes it.
	 */
	private MenuItem refreshItem;
	/**
	 * Local broadcast manager, so the receivers registered through it get only broadcasts sent
	 * inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	private Audio259406.CacheSyncTask cacheSyncTask;
	/**
	 * Display rotation captured in onCreate, or -1 when no display was returned.
	 */
	private int initialRotation = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound assignment.
	 */
	private static final int OPEN_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Ids passed to showDialog. The progress dialog starts a track info loader in onPrepareDialog,
	 * and the loader's result opens the track info dialog.
	 */
	static final int DIALOG_AUDIO_TRACKINFO = 2;
	static final int DIALOG_PROGRESS = 3;
	private static final String INTENT_EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Keys under which onSaveInstanceState writes the track info dialog, the status text and the
	 * refresh flags, and under which onCreate reads them back.
	 */
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * REPEAT_MODE_KEY and SHUFFLE_MODE_KEY live in the file from getPrefs, the other keys in
	 * getPreferences.
	 */
	private static final String PLAYBACK_STATE_KEY = "playerState";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * Serve both as runtime permission request codes and as the selectors of the sound type in
	 * setSoundWithPermission, onActivityResult and onRequestPermissionsResult.
	 */
	private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_AS_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SET_AS_ALARM_REQUEST_CODE = 3;

	/**
	 * Context menu group ids. The group picks the action in onContextItemSelected;
	 * onCreateTrackContextMenu adds entries in the track info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACKINFO = 6;
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_REFRESH_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALL = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
	 * set, and onCreate forces a fresh playlist load when it was open before a restart.
	 */
	boolean showingTrackInfo;
	/**
	 * The loader currently fetching track info, or null. It is cancelled when the progress dialog
	 * is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Text for the track info dialog. It is kept in fields so that onPrepareDialog can fill a
	 * re-created dialog and the bundle can carry it across a restart; a null or empty field hides
	 * its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. A non-null value means a fetch is under way, so it is
	 * saved in the bundle and makes onCreate load the playlist with a maximum age of zero.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll offset of the description, saved while the dialog is shown and applied again
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle. Several handlers compare it with the no_track string
	 * before they decide whether to replace the title.
	 */
	private String statusText;
	/**
	 * Vibrant toolbar swatch, applied as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Uri that isNewHtml treats as already seen; a live stream whose uri equals it skips the
	 * stream loader and shows only its title. It is saved to and restored from the bundle, and
	 * volatile makes writes from other threads visible here.
	 */
	volatile String lastBadHtml;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Always returns "audio_event", the lower-cased type name followed by a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs when the player service connects. It adopts or supplies the playlist, applies any
		// pending auto-play, and then redraws the controls and the mode indicators.
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			// The binder carries a reference to the service; if that reference yields null, the
			// checks below skip all playlist work.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// A service paused on this screen's list shows the blinking time right away, as if the
			// Paused state broadcast had just arrived.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			// The service keeps a different non-empty list untouched, so connecting never
			// interrupts another screen's playback; only a matching list or an empty service is
			// updated.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						// Taking over the service's own object keeps its current index and play
						// state, which the list built by this screen does not have.
						playlist = oldPlaylist;
						audioService.playerType = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					// The service holds no tracks, so this screen's list becomes the player's list
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoStart(false);
				}

				// An explicit auto-play track takes precedence over pendingPlayback, which starts
				// from track 0, and both are consumed here so refreshList does not repeat them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlayback = false;
				} else if (pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			// The indicators are drawn from the stored preferences, not from the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference, and the helpers
		// that use it keep checking it for null.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once the cache service connects, it is pointed at the shared cache file, and then
		// mergeAndDelete is called with this screen's own cache file name.
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio259406_cache.dat");
		}

		// Drops the cache session along with the bound flag; audioCacheService keeps its
		// reference.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheSession = null;
		}

	};

	// Blinks the current time while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each tick shows the time if it was hidden and hides it if it was shown, so two ticks
		// make one blink; nothing happens while the time view has not been looked up yet.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the time text once a second. It re-posts itself only while the
	 * service reports playing, so it stops by itself when playback pauses or stops, and it returns
	 * early when the service or the bar is missing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			// A position of -1 means no usable position; the bar clamps -1 to its minimum and the
			// text shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the share text for an item. Title, album, artist and year give for example "Song
	 * (Best, Ann, 2001)"; a title with only a year gives "Song (2001)"; a web link appends a space
	 * and its uri. With no title the uri alone is used, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String itemTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part is added only when at least one of album, artist and year
				// is non-empty, and commas separate only the parts present, so the output never
				// starts with a comma.
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle = title + " (";
					if (hasAlbum) {
						itemTitle = itemTitle + album;
						if (hasArtist) {
							itemTitle = itemTitle + ", " + artist;
						}
						if (hasYear) {
							itemTitle = itemTitle + ", " + year;
						}
					} else if (hasArtist) {
						itemTitle = itemTitle + artist;
						if (hasYear) {
							itemTitle = itemTitle + ", " + year;
						}
					} else if (hasYear) {
						itemTitle = itemTitle + year;
					}
					itemTitle = itemTitle + ")";
				} else {
					itemTitle = title;
				}
				if (item.isWebLink()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + item.uri;
				}
			} else {
				// With no title, the bare uri is the name; an item with neither leaves an empty
				// name inside the listening_to text.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					itemTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Stores the request code and track first, because the dialog callbacks and
	 * onRequestPermissionsResult read the pending fields rather than these arguments. With storage
	 * permission already granted, the sound is set at once and the pending pair is cleared;
	 * otherwise the permission is requested, after an explanation when the system asks for one.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			boolean showRational =
					ActivityCompat.shouldShowRequestPermissionRationale(this,
							permission);
			// The rationale is shown only after an earlier denial. Choosing OK requests the
			// permission with the pending code, while Cancel, any other button or dismissing the
			// dialog clears the pending pair.
			if (showRational) {
				String message =
						getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface
															  dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions
														(Audio259406.this,
																new String[]{Manifest.permission
																		.WRITE_EXTERNAL_STORAGE},
																pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode
												= -1;
										pendingTrackIndex
												= -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface
															   dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The result arrives in onRequestPermissionsResult with requestCode, which selects
				// the sound type there.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// An unknown request code sets nothing, but the pending pair is still cleared below.
			switch (requestCode) {
				case SET_AS_RINGTONE_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_AS_NOTIFICATION_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_AS_ALARM_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load this screen's JSON playlist, giving the maximum age it
	 * accepts. The answer comes as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which
	 * makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent;
		intent = new Intent("com.midanor.ce.Audio259406.PlaylistManager.action.LOAD", null, this,
				Audio259406_PlaylistManager.class);
		intent.putExtra("com.midanor.ce.PlaylistManager.extra.FILENAME", "Audio259406_playlist.json");
		intent.putExtra
				("com.midanor.ce.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Result path for live-stream info; it also runs when the stream uri is not new. The task and
	 * item fields are cleared at once so a save no longer records a pending fetch, and the dialog
	 * work is posted through the handler so it runs on the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item,
							   final TrackInfo stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcastStr = "";
					// Compared by reference with TrackInfo.empty(). The server title follows a
					// blank line, for example "Radio One", two separators, then "Night Show". A
					// status of 0 means offline; anything else means online.
					if (stats != null && stats != TrackInfo.empty()) {
						// Uses the platform line separator, so the title and stats block break the
						// same way the system does.
						String n = System.getProperty("line.separator");
						trackInfoTitle = stats.getNowPlaying().length() > 0 ?
								item.title + n + n + stats.getNowPlaying() :
								item.title;
						// Each part is a formatted resource string; the listeners line takes the
						// current and unique counts, in that order.
						String statusStr = getString(stats.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String listenersStr = getString
								(R.string.metadata_current_listeners,
										Integer.valueOf(stats.currentListeners),
										Integer.valueOf(stats.uniqueListeners));
						String peakStr = getString(R.string.metadata_peak_listeners,
								Integer.valueOf(stats.peakListeners));
						String maxStr = getString(R.string.metadata_max_listeners,
								Integer.valueOf(stats.maxListeners));
						String bitRateStr = getString(R.string.metadata_bitrate,
								Integer.valueOf(stats.bitrate));
						// Five lines joined by the separator with no trailing separator, so the
						// stats row ends on the bitrate line.
						shoutcastStr = new StringBuilder()
								.append(statusStr).append(n)
								.append(listenersStr).append(n)
								.append(peakStr).append(n)
								.append(maxStr).append(n)
								.append(bitRateStr).toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStr;
					// A stream has no tag data here, so artist, album and year are emptied and
					// onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACKINFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the unselected tint, SHUFFLE keeps the current icon and
	 * tints it as selected, and any other value resets to the unselected look and returns early.
	 * Nothing happens when the indicator is not in the layout.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		int indicatorColor;
		ImageButton shuffleIndicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = unselectedColor;
					break;
				case SHUFFLE:
					indicatorColor = selectedColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
	 * persists the mode and toasts a non-empty message. The local list is reshuffled at once when
	 * the mode is SHUFFLE.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String shuffleToastString) {
		Playlist oldPlaylist;
		if (playlist != null) {
			playlist.mode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			oldPlaylist = audioService.getPlaylist();
		} else {
			oldPlaylist = null;
		}
		// The service's list is reshuffled only when hasSameOrder reports that its order differs
		// from the local list, or when there is no local list.
		if (oldPlaylist != null) {
			oldPlaylist.mode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!oldPlaylist.hasSameOrder(playlist)) {
						oldPlaylist.shuffle();
					}
				} else {
					oldPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored as the enum name in the shared mode file; commit writes synchronously, so the
		// following getShuffleMode call reads the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		// The options menu passes null here, so only the indicator button produces a toast.
		if (shuffleToastString != null && shuffleToastString.length() > 0) {
			showToast(shuffleToastString);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the unselected tint, ONE_TRACK the repeat-one icon in the
	 * selected tint, and ALL_TRACKS the plain icon in the selected tint. Any other value resets to
	 * the unselected look and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int indicatorColor;
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = unselectedColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = selectedColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttributes.getAttrColor
							(this, R.attr.colorPrimary));
					indicatorColor = selectedColor;
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The named file holding the shuffle and repeat modes. It is separate from getPreferences,
	 * which holds the list position and playback state for this activity alone.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.midanor.ce.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
	 * an unknown stored name, and the fallback below runs only when getSharedPreferences returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString(REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		// Fallback order is the local playlist, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode: the stored shuffle mode with SEQUENTIAL as the default, and
	 * the playlist, service and constant fallback used only when no preferences object is
	 * returned.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString(SHUFFLE_MODE_KEY,
					Playlist.PlaylistMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.mode;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, plus the playlist's state name and current index when a
	 * playlist exists. refreshList later scrolls back to that row.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, for example on an empty list or when no row is fully visible, is saved as
		// row 0.
		if (position == RecyclerView.NO_POSITION) position = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, position);
				if (playlist != null) {
					editor.putString(PLAYBACK_STATE_KEY,
							playlist.state.name());
					editor.putInt(CURRENT_TRACK_KEY,
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// The screen follows the service only when it plays the same list as this one. Another
		// activity's playlist in the shared service leaves this screen's controls idle.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when playing is true and the
	 * service is playing this screen's list, so another screen's playback leaves the play button
	 * visible here; buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = false;
		if (playing && isPlayingPlaylist()) {
			isPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not new. Any other uri is new unless it equals lastBadHtml; for
	 * example, a stream uri equal to the stored one returns false, and the dialog shows without
	 * loading stats.
	 */
	private boolean isNewHtml(String uri) {
		boolean newHtml = false;
		if (uri != null) {
			if (uri.equals(lastBadHtml)) {
				newHtml = false;
			} else {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service builds for that name. CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Before API 23 no runtime grant is needed to write system settings, so this returns true;
	 * from API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean write = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			write = Settings.System.canWrite(this);
		}
		return write;
	}

	/**
	 * True when no TelephonyManager is returned or its phone type is not PHONE_TYPE_NONE. A device
	 * without a phone radio gets no ringtone entry in the context menu, and setAsSound refuses a
	 * ringtone there.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending pair and explains why write-settings access is needed. OK opens the
	 * system screen for this package, and onActivityResult then rechecks and continues with
	 * setSoundWithPermission; Cancel or dismissing the dialog clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode,
												int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The package uri sends the user straight to this app's entry in
								// the write-settings screen.
								Intent intent = new Intent(Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com" +
										".midanor.ce"));
								startActivityForResult(intent,
										OPEN_SETTINGS_REQUEST_CODE);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track.
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Returns at once when the service or the new list is missing. A service without a list
		// simply gets the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareCompare();
				// When the service's list still matches the previously shown list, no track is
				// remapped. When it is neither that list nor the same playlist as the new one, it
				// belongs to another screen and the method returns without touching the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first by item
					// and then by uri; for example, item X at index 3 that is found at index 5
					// makes 5 current.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own current
					// index in place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied, so the new list reports playing or
				// paused like the one it replaces.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * The same callback handles OK and Cancel, so callers switch on the button code. Back or a
	 * touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener callback,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Empty or null messages are ignored. The toast is created once with empty text and reused, so
	 * a new message replaces the old one on screen.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An accentColor of -1 means none was given; the foreground color of the toolbar theme is then
	 * used, or the previous selectedColor when no toolbar theme is set. The idle color is derived
	 * from the selected one through the theme's inactive color and equals it when there is no
	 * theme; both colors are then applied to the controls.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int secondaryThemeResId = ThemeAttributes
					.getThemeResId(this, R.attr.toolbar_theme);
			if (secondaryThemeResId != 0) {
				Context themedContext = ThemeAttributes
						.getThemedContext(this, secondaryThemeResId);
				selectedColor = ThemeAttributes.getForegroundColor(themedContext);
			}
		} else {
			selectedColor = accentColor;
		}
		// unselectedColor starts as the selected color, so it stays equal to it when no toolbar
		// theme is found.
		unselectedColor = selectedColor;

		int secondaryThemeResId = ThemeAttributes
				.getThemeResId(this, R.attr.toolbar_theme);
		if (secondaryThemeResId != 0) {
			Context themedContext = ThemeAttributes
					.getThemedContext(this, secondaryThemeResId);
			unselectedColor = ThemeAttributes
					.getInactiveColor(themedContext, selectedColor);
		}

		// Playback buttons, title, times, prev and next take the selected color, while the shuffle
		// and repeat indicators start with the idle color until their update methods run.
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that pos is a
	 * valid index, that the item is not a live stream, and that a ringtone is asked for only on a
	 * phone device. Each failure shows a long toast; success passes the item, the playlist's audio
	 * folder and the type to SetRingtoneService.
	 */
	private void setAsSound(int pos, int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams have no file to copy, so the message names the sound type that
					// could not be set.
					if (item.type.isLiveStream()) {
						String typeText = getSoundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean phone = isPhoneDevice();
						if (!phone && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.midanor.ce.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.midanor.ce.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.midanor.ce.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeText = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeText);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and caches it; onStop does not clear this cache, while the title view
	 * and the seek bar are cleared there.
	 */
	private void setCurrentTimeText(String timeText) {
		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
			this.currentTimeView = currentTimeView;
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
			this.totalTimeView = totalTimeView;
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so the bundle and the no_track
	 * comparisons still see it.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		TextView trackTitle = this.trackTitleView;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
			this.trackTitleView = trackTitle;
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	/**
	 * Makes trackIndex current in the local list, hands that list to the service and sends a play
	 * intent carrying the index. It binds when the service is not bound yet and otherwise redraws
	 * at once; nothing happens without an adapter item or a service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.midanor.ce.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes refreshPlayerUi treat the title as not yet
			// shown and take the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// The play intent doubles as the bind intent, so the connection callback runs
				// after the service has been asked to play.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Builds an empty playlist with this screen's name, the stored modes and the owner class, and
	 * places it in the manager's static slot before sending EXPAND. The intent names the resource
	 * arrays to expand from and the file to save to once expansion is done; the answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner starts meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.midanor.ce.Audio259406.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio259406_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new
				Playlist.PlaylistExpander(this);
		builder.name = "Audio259406/playlist_740117_591227_259406";
		builder.expandMode =
				Playlist.ExpandMode.AUTOMATIC;
		builder.mode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio259406_PlaylistManager
				.setCurrentPlaylist(playlist);
		intent.putExtra
				("com.midanor.ce.PlaylistManager.extra.FILES_RES_ID", R.array
						.Audio259406_track_files);
		intent.putExtra
				("com.midanor.ce.PlaylistManager.extra.TITLES_RES_ID", R.array
						.Audio259406_track_titles);
		intent.putExtra
				("com.midanor.ce.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
						.Audio259406_track_descriptions);
		intent.putExtra
				("com.midanor.ce.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
						.Audio259406_track_types);
		String filename = "Audio259406_playlist.json";
		intent.putExtra
				("com.midanor.ce.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra
				("com.midanor.ce.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter on first use, and scrolls to
	 * the saved row. Pending auto-play is then honoured only when both the playlist and the
	 * service exist.
	 */
	void refreshList() {
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio259406));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int listIndex = 0;
		if (prefs != null) {
			listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null || audioService == null) return;
		// Plays only when the service is stopped, or paused on a different list, so a list that is
		// already playing or paused here is not restarted. autoPlayTrack is cleared even when
		// nothing plays.
		if (autoPlayTrack >= 0) {
			Playlist oldPlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSamePlaylist(oldPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (pendingPlayback) {
			Playlist oldPlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSamePlaylist(oldPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		pendingPlayback = false;
	}

	/**
	 * Applies the repeat mode to the service and the local list, redraws the indicator, stores the
	 * mode with a synchronous commit and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatToastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (repeatToastString != null && repeatToastString.length() > 0) {
			showToast(repeatToastString);
		}
	}

	/**
	 * Shows the spinner in place of the refresh entry. Without a menu yet, progressStart stays set
	 * so onCreateOptionsMenu shows the spinner once the entry exists.
	 */
	void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressStart = false;
		} else {
			progressStart = true;
		}
	}

	/**
	 * Removes the spinner and clears progressStart, so a later menu build does not bring it back.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressStart = false;
	}

	/**
	 * Restores the time view to visible, since a blink may have stopped while it was hidden.
	 * Nothing happens until the time view has been looked up.
	 */
	void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service. The bar is looked up again
	 * each time because onStop clears it, and nothing happens when the layout has none.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		// The service must be playing this screen's list; otherwise the else branch resets every
		// control to the idle state.
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached yet, no text was set, or
				// the text is still no_track, so a title set by a broadcast stays in place.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String currentPosition = "0:00";
				int position = audioService.getCurrentPosition();
				// Position and duration of -1 both show as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					currentPosition = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentPosition);
				String trackTime = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					trackTime = TimeFormatter.format(duration);
				}
				setTotalTimeText(trackTime);
				// Starts the once-a-second updater only while playing; the updater stops by itself
				// when playback ends.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Seeks only for the user's own drags and only while the service still plays this
			// list; the time text follows the drag in any case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Idle state: disabled bar at 0, play button, 0:00 times, no_track title and no
			// blinking, then the rows are redrawn so none is marked as playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands this screen's list to the manager through its static slot, not the intent, and asks it
	 * to save to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.midanor.ce.Audio259406.PlaylistManager.action.SAVE",
				null, this, Audio259406_PlaylistManager.class);
		String filename = "Audio259406_playlist.json";
		intent.putExtra("com.midanor.ce.PlaylistManager.extra.FILENAME", filename);
		Audio259406_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException. Every caller in this class passes one of the three types.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Negative positions are ignored; a valid tap plays that track at once.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * An invalid position adds no entries, so no menu opens. Each entry's item id is the track
	 * position, and the ringtone entry appears only on phone devices.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || (!playlist.isValidIndex(position))) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACKINFO, position, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio259406_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from a resource string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is checked against the material style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio259406.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, the pending sound assignment resumes only if the
	 * grant is now present and both pending values are set; it then goes through the storage
	 * permission check. Without the grant the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == OPEN_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar taps. Play, pause and stop go to the service as intents, prev and
	 * next also work on the local list, and the two indicators toggle or cycle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Play resumes at the local list's current index, or at 0 without a list, after
				// this list has been handed to the service.
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.midanor.ce.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.midanor.ce.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays another list or none, prev and next only move the local
			// current track and redraw the rows, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode.
			Playlist.PlaylistMode shuffleMode = getShuffleMode();
			String toastStr = null;
			if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
				shuffleMode = Playlist.PlaylistMode.SHUFFLE;
				toastStr = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
				toastStr = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, toastStr);
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String toastStr = null;
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the
			// new mode each time.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastStr = getString(R.string.repeating_all_songs);
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastStr = getString(R.string.repeating_current_song);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastStr = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}
			setRepeatMode(repeatMode, toastStr);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position added in onCreateTrackContextMenu, and the group id
		// picks the action.
		int trackIndex = item.getItemId();
		// An item id of -1 did not come from a track entry, so the base class handles it.
		if (trackIndex == -1) return super.onContextItemSelected(item);
		Intent intent = null;
		switch (item.getGroupId()) {
			case MENU_GROUP_TRACKINFO:
				// Track info is fetched by onPrepareDialog once the progress dialog opens; this
				// only records the item.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.trackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings access is checked first and storage permission second, so a
					// missing write grant detours through the settings screen before the storage
					// check.
					if (canWriteSettings()) {
						setSoundWithPermission(SET_AS_RINGTONE_REQUEST_CODE, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST_CODE, trackIndex);
					}
				}
				return true;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_AS_NOTIFICATION_REQUEST_CODE, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_AS_NOTIFICATION_REQUEST_CODE, trackIndex);
					}
				}
				return true;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(SET_AS_ALARM_REQUEST_CODE, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_AS_ALARM_REQUEST_CODE, trackIndex);
					}
				}
				return true;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					// A missing item or playlist shows an error toast instead, and no share sheet
					// starts.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String itemName = describeItem(audioItem);
							if (itemName.length() == 0) {
								itemName = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemName);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Only downloadable, non-live items are cached. A PLAY intent for the track, with its
			// playlist id, manager prefix, title and a pending LOAD intent, is wrapped in a
			// PendingIntent and passed with the download, either to the bound cache service or
			// through a DOWNLOAD intent.
			case MENU_GROUP_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						// PendingIntents that differ only in their extras count as the same
						// intent, so a fresh request code keeps each track's play and load intents
						// distinct.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent
								("com.midanor.ce.audio.action.PLAY",
										null, this, AudioService.class);
						playIntent.putExtra
								("com.midanor.ce.extra.TRACK_INDEX",
										trackIndex);
						playIntent.putExtra("com.midanor.ce.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.midanor.ce.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra
								("com.midanor.ce.extra.PLAYLIST_MANAGER_PREFIX",
										Audio259406_PlaylistManager
												.getActionPrefix());
						if (trackTitle != null && (!trackTitle.isEmpty())) {
							playIntent.putExtra("com.midanor.ce.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio259406_PlaylistManager
								.createLoadIntent(this, "Audio259406_playlist.json");
						playIntent.putExtra("com.midanor.ce.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent
								.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// The bound service takes the request directly; otherwise the DOWNLOAD
							// intent starts the cache service with the same data. Both paths break
							// out of the switch and end at the analytics calls.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true,
										autoplayIntent);
								break;
							}
							Intent downloadIntent = new Intent("com.midanor.ce.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.midanor.ce.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
							break;
						}
						// Reached only when no PendingIntent was returned.
						Toast.makeText
								(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						return true;
					}
				}
				return true;
			// Queues the download without auto-play, through the bound service or a DOWNLOAD
			// intent with AUTOPLAY false.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.midanor.ce.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.midanor.ce.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Needs the bound cache service; it passes the item's uri to cancelDownload.
			case MENU_GROUP_REFRESH_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			// Both groups play the chosen track and then break out to the analytics calls.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_ALL:
				playTrack(trackIndex);
				break;
			// Pause and stop act only on the track the service is playing from this list, so
			// choosing them on any other row does nothing.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean pause = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (pause) {
						audioService.playerType = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean stop = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (stop) {
						audioService.playerType = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			// For the service's current track, playback seeks to 0 and the cache's stored progress
			// is reset; for any other track only the stored progress is reset. The rows are
			// redrawn only when something changed.
			case MENU_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Removes the cached file through the bound service or, without it, through a DELETE
			// intent.
			case MENU_GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.removeCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.midanor.ce.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.midanor.ce.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the cases that break out of the switch: a cache download that was
		// started, and play.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Sets up the controls and the list, restores the track info state, reads the auto-play extra
	 * and then builds or requests the playlist. An expandable playlist is loaded from the manager,
	 * and a fixed one is built from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio259406_activity_title);
		// The controls are inflated into the stub before the buttons below are looked up, because
		// the buttons live in the inflated layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The application name id is looked up only once per instance.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean gettingTrackinfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
			// A saved item means a fetch was under way; it makes the playlist load below use a
			// maximum age of zero.
			trackInfoItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				gettingTrackinfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			// A saved title is shown again at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStart = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK, -1);
			// The fromNotification extra is read, but the value is not kept.
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlayback = false;
		// While the manager is already loading, no second request is sent; the PLAYLIST_LOADED
		// broadcast delivers the list instead.
		if (!Audio259406_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable
					(this, R.array.Audio259406_track_types,
							R.array.Audio259406_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// At most a day old. A track info dialog that is open or pending forces an age of 0.
				long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackinfo) {
					maxAgeMilliseconds = 0L;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander
						(this);
				builder.name = "Audio259406/playlist_740117_591227_259406";
				builder.setTracks
						(this, R.array.Audio259406_track_files,
								R.array.Audio259406_track_titles,
								R.array.Audio259406_track_descriptions,
								R.array.Audio259406_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.mode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the expandable flag, since a restart restored it from
			// the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable
						(this, R.array.Audio259406_track_types,
								R.array.Audio259406_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running brings the spinner back.
			if (Audio259406_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById
				(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.initialRotation = display.getRotation();
		}
		// With -1, the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// muted color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. OK or cancel clears
			// showingTrackInfo, so a restart does not reopen the dialog.
			case DIALOG_AUDIO_TRACKINFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog,
															  int id) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			// Cancelling aborts a running loader and drops the item, so its result never opens the
			// info dialog.
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				String progressMessage = getString(R.string.getting_track_info);
				progressDialog.setMessage(progressMessage);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Pins share as an always-visible action when enabled. The refresh entry is kept only for
	 * expandable playlists, and it shows the spinner when one was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStart) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById
				(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels a running loader so its callback finds no pending item.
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
	 * Handles the toolbar menu; entries not marked as handled go on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// With a loaded track, share uses the service's now-playing text unless it is empty or
			// no_track, and adds the uri for web links. Otherwise it describes the local current
			// item, and the application name is the last fallback.
			case R.id.share:
				String trackName = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							(!nowPlaying.equals(getString(R.string.no_track)))) {
						trackName = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (trackName.length() > 0) {
							trackName = trackName + " ";
						}
						trackName = trackName + audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackName = describeItem(playlist.getCurrentItem());
					}
				}
				if (trackName.length() == 0) {
					trackName = getString
							(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intent);
				handled = true;
				break;
			// The list position is saved first, so refreshList can scroll back to it after
			// expansion replaces the list.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			// Repeat modes are set from the menu only while a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		if (handled) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Saves the visible row and the playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog it fills every row from the track info fields. For the progress dialog
	 * it starts the loader that matches the item's kind: stream info for live streams, tag reading
	 * for assets, and remote reading for everything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_AUDIO_TRACKINFO:
				// A dialog re-created while no info is ready is left as it is.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleTextView = (TextView) trackInfoView.findViewById
						(R.id.title_text);
				if (titleTextView != null) {
					String titleText = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					}
					titleTextView.setText(titleText);
				}
				View artistHeading = trackInfoView.findViewById
						(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById
						(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// The artist, album, year, stream stats and description rows work alike: heading,
				// divider and text show when the text is non-empty and are hidden otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById
						(R.id.album_heading);
				View albumLine = trackInfoView.findViewById
						(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById
						(R.id.year_heading);
				View yearLine = trackInfoView.findViewById
						(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById
						(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById
						(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById
						(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById
						(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById
						(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById
						(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// before layout, the saved offset could not be reached.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							Runnable task = new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(task);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				return;
			case DIALOG_PROGRESS:
				// With no item to fetch, for example after a restart where none was saved, the
				// progress dialog is removed through a posted call instead of being left open.
				if (trackInfoItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
					return;
				}
				final AudioItem audioItem = trackInfoItem;
				// A live stream with a new uri gets a StreamInfoLoader whose listener reports back
				// to this activity; a uri equal to lastBadHtml opens the dialog with the title
				// only.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						StreamInfoLoader loader = new
								StreamInfoLoader(new Audio259406_TrackListener(this, audioItem));
						trackInfoTask = loader;
						loader.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					// Tag data from the item wins, and the loader's artist, album and year fill
					// only empty fields; info may be null, which leaves the item's values.
					trackInfoItem = audioItem;
					final TrackInfoCallback callback =
							new TrackInfoCallback() {
								@Override
								public final void onResult(final TrackInfo info) {
									trackInfoTask = null;
									trackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(DIALOG_PROGRESS);
												trackInfoTitle = audioItem.title;
												trackInfoShoutcast = "";
												String artistText = audioItem.artist;
												if ((artistText == null || artistText.length() == 0) && info != null) {
													artistText = info.artist;
												}
												trackInfoArtist = artistText;
												String albumText = audioItem.album;
												if ((albumText == null || albumText.length() == 0) && info != null) {
													albumText = info.album;
												}
												trackInfoAlbum = albumText;
												String yearText = audioItem.year;
												if ((yearText == null || yearText.length() == 0) && info != null) {
													yearText = info.year;
												}
												trackInfoYear = yearText;
												trackInfoDescription = audioItem.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_AUDIO_TRACKINFO);
											}
										});
									}
								}
							};
					// Asset files are opened from the app's assets, inside the playlist's audio
					// folder when one is set; folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
					if (audioItem.isAsset()) {
						AssetTrackInfoLoader assetLoader =
								new AssetTrackInfoLoader(callback);
						trackInfoTask = assetLoader;
						try {
							String itemFile = audioItem.uri;
							String fileFolder = playlist.audioFolder;
							if (fileFolder != null && (!"".equals(fileFolder))) {
								itemFile = fileFolder + "/" + itemFile;
							}
							assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(itemFile)});
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still opens with the
							// title and description and no tag rows.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_AUDIO_TRACKINFO);
									}
								});
							}
						}
					} else {
						// Any item that is neither a stream nor an asset is read through the
						// remote loader by its uri.
						RemoteTrackInfoLoader remoteLoader =
								new RemoteTrackInfoLoader(callback);
						trackInfoTask = remoteLoader;
						remoteLoader.execute(audioItem.uri);
					}
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * always shows the persisted choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem;
		SubMenu shuffleMenu;
		MenuItem repeatMenuItem;
		SubMenu repeatMenu;
		MenuItem shuffleModeMenuItem;
		shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					shuffleModeMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleModeMenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem repeatModeMenuItem = null;
				// Any repeat mode not listed checks the OFF entry.
				switch (repeatMode) {
					case OFF:
					default:
						repeatModeMenuItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						repeatModeMenuItem = repeatMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatModeMenuItem = repeatMenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 carry the sound type. With the permission granted, the pending track is set as
	 * that sound, and a denial sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[]
			permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_AS_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_AS_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_AS_ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, including ones passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are re-read. An EXPANDED status from the manager leads to a new
	 * expansion, and a SAVED status to a load with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refreshAds();
			PlaylistStatus status = Audio259406_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is retained across the configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info text, the pending fetch item and the flags. The scroll offset is read
	 * from the live view only while the dialog is shown; otherwise the key is absent and onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_KEY_START_PROGRESS, progressStart);
		outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to the player service and registers the player, ringtone and playlist manager
	 * receivers, then redraws the controls before the connection arrives. Both steps are undone in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action binds without picking a track; playback starts only through
			// explicit play intents.
			Intent intent = new Intent("com.midanor.ce.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.midanor.ce.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.midanor.ce.broadcast.STATE_CHANGED");
			filter.addAction("com.midanor.ce.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.midanor.ce.broadcast.POSITION_CHANGED");
			filter.addAction("com.midanor.ce.broadcast.TRACK_CHANGED");
			filter.addAction("com.midanor.ce.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter
					("com.midanor.ce.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.midanor.ce.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter
					("com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction
					("com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction
					("com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction
					("com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction
					("com.midanor.ce.Audio259406.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Redraws with whatever service reference is already held; onServiceConnected redraws
		// again once the bind completes.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already under way, unbinds, unregisters every
	 * receiver and drops the cached views that refreshPlayerUi and broadcasts would otherwise
	 * reuse.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipping the save while isSaving is true avoids a second concurrent write of the same
		// file.
		if (playlistExpandable && (!Audio259406_PlaylistManager
				.isSaving(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that has not connected yet is given up too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title view and seek bar are looked up again after a restart, since the layout may
		// have been re-created.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A vibrant color of -1 means no swatch and leaves the control background alone. The muted
	 * color goes to applyThemeColors, which falls back to the theme when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.midanor.ce.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.midanor.ce.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. A loaded or expanded list replaces the shown one, takes the
	 * stored modes, goes to the service and fills the list; a failed load starts an expansion, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before playlist is replaced, so isSamePlaylist compares
				// against the list shown until now. && binds tighter than ||, so this is false
				// when there is no service or when the service holds a different non-null
				// playlist. A service with no playlist gets this one.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// The stored modes override whatever the loaded file carried, so the user's last
				// choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio259406_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded list is saved back right away; an expansion is saved by the
					// manager itself, as expandPlaylist requests.
					savePlaylist();
					// updateService was decided before the list was replaced, so it reflects
					// whether the service held the previous list.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				return;
			}
			// No saved list is usable, so the playlist is built by expanding the resource arrays.
			if ("com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio259406_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
				return;
			}
			if (!"com.midanor.ce.Audio259406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.midanor.ce.Audio259406.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.midanor.ce.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors player broadcasts in the controls, but only while the service plays this screen's
	 * list, so another screen's playback never changes these controls.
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
				// Preparing shows the new title and the pause button with the position at 0.
				// Stopped resets the position, shows play and blanks the title unless it already
				// reads no_track. Playing redraws everything, which also restarts the progress
				// updater, and Paused shows play and starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								(!statusText.equals
										(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows, so the row marking follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position extra defaults to 0 when absent, and is ignored until the seek bar has
			// been looked up.
			if ("com.midanor.ce.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra
							("com.midanor.ce.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.midanor.ce.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title =
						intent.getStringExtra
								("com.midanor.ce.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and the title shows
				// something other than no_track, the new text is replaced by an empty title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& (!statusText.equals(getString(R.string.no_track)))) {
					title = "";
				}
				setTrackTitle(title);
				return;
			}
			// An ERROR broadcast puts the service's message in the title line when one is
			// supplied.
			if (!"com.midanor.ce.broadcast.TRACK_CHANGED".equals(action)
					&& "com.midanor.ce.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra
						("com.midanor.ce.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist and services the task reads. It must be set before execute,
		 * since doInBackground dereferences it at once.
		 */
		Audio259406 activity;

		/**
		 * Runs off the main thread and returns whether any cache record changed; the loop stops
		 * early when the task is cancelled. Without a playlist or a bound cache service it returns
		 * false.
		 */
		@Override
		protected final Object doInBackground(Object[] arg) {
			Playlist currentPlaylist = activity.playlist;
			boolean refresh = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// When caching is disabled, every available item is marked unavailable, because
				// the checks below require cacheEnabled as well as an existing file.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist
							(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// currentPlaying for each row comes from item.matches against it.
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					refresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentPlaying = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An item marked available whose file is gone, or whose caching is
								// off, is marked unavailable.
								if (cacheItem.available) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setAvailable(uri, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									// A DOWNLOADED item that is not yet marked available becomes
									// available when its file exists; otherwise its state drops
									// back to NONE.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.updateStatus(uri, CacheItem.CacheItemState.NONE);
									}
									refresh = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// With auto-download on, QUEUED items are queued again, provided
								// they are downloadable and not live streams.
								if (autoDownloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING
										|| state == CacheItem.CacheItemState.STREAMING) && (!playing || !currentPlaying)) {
									// A row still marked PLAYING or STREAMING that is no longer
									// the player's current track is set to STOPPED.
									activity.audioCacheService.updateStatus(uri, CacheItem.CacheItemState.STOPPED);
									refresh = true;
								}
							}
							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the record unchanged through continue.
							if (playing && currentPlaying) {
								CacheItem.CacheItemState wantedState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										wantedState = CacheItem.CacheItemState.STREAMING;
									} else {
										wantedState = CacheItem.CacheItemState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									wantedState = CacheItem.CacheItemState.PAUSED;
								}
								activity.audioCacheService.updateStatus(uri, wantedState);
								refresh = true;
							}
						}
					}
				} else {
					// Without a player service only the file availability is reconciled; play
					// states are left untouched.
					int count = activity.playlist.size();
					refresh = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.updateStatus(uri, CacheItem.CacheItemState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			}
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Back on the main thread, the rows are redrawn only when a record changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object arg) {
			Boolean refresh = (Boolean) arg;
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
