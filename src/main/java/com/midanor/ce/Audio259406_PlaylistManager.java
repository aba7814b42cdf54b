package com.midanor.ce;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259406_PlaylistManager extends IntentService {

	/**
	 * This is static so the cached playlist outlives each service instance and is shared through
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because they cross threads: onHandleIntent sets store and expander
	 * on the worker thread for onStartCommand to cancel, and onStartCommand sets cancelled for
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Store store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	// saves the status of the intent currently being processed, since
	// the intent queue might contain several pending intents
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The preferences file is named after the action prefix minus its trailing dot, so
	 * "com.midanor.ce.Audio259406.PlaylistManager." becomes
	 * "com.midanor.ce.Audio259406.PlaylistManager". The static readers and the running service use
	 * it to share one status value.
	 */
	private static final String PREFS_NAME = Audio259406_PlaylistManager.getActionPrefix().replaceAll("\\.$", "");
	private static final String ACTION_PREFIX = Audio259406_PlaylistManager.getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use their own prefix, which differs from the action prefix. Senders and receivers
	 * must use these constants rather than building the keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.midanor.ce.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	public Audio259406_PlaylistManager() {
		super("Audio259406_PlaylistManager");
	}
	
	// creates an intent that loads the playlist stored in the given file,
	// whatever the age of that file.
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio259406_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist. If this extra is left out,
		// onHandleIntent falls back to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// loads the playlist stored in the given file and returns it as a
	// Playlist object, or null if it could not be loaded.
	// if maxAgeMillis is greater than 0, a playlist whose timestamp lies
	// further back than that (or in the future) is treated as stale
	// and not returned.
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.Store();
		
		// load the Playlist by reading the data stored in playlistFilename.
		if (store != null) {
			try {
				long loadBeganMillis = System.currentTimeMillis();
				store.load(this, playlistFilename);
				// A cancelled read leaves the status as the caller set it (LOADING), a failed one
				// sets ERROR_LOADING; both return null.
				if (!store.isCancelled() && !store.isFailed()) {
					boolean tooOld = false;
					if (maxAgeMillis > 0)
					{
						// A negative value means the file's timestamp is in the future. Example:
						// with maxAgeMillis 86,400,000 (one day), a timestamp two days back gives
						// 172,800,000, which is larger, so the playlist is STALE.
						long loadedAgoMillis = loadBeganMillis - store.timestamp;
						if ((loadedAgoMillis < 0) || (loadedAgoMillis > maxAgeMillis))
							tooOld = true;
					}
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// let a running AudioService instance know that there's a new playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// reads the last saved status from the shared preferences.
	// returns UNKNOWN if no status has been saved yet.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// valueOf throws if the stored text is not a constant name. Renaming a PlaylistStatus
		// constant breaks statuses that were already persisted.
		if ((pref != null) && pref.contains(SHARED_PREF_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	// convenience method to get a prefix for an action.
	public static String getActionPrefix() {
		return "com.midanor.ce.Audio259406.PlaylistManager.";
	}
	
	// sets the current playlist object to be the one specified.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// saves the given playlist to the given filename
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.Store(playlist);
			if (store != null) {
				try {
					store.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	// writes (saves) the specified PlaylistStatus to the shared preferences.
	// does not broadcast this status to any interested parties.
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read
		// this.status straight after setStatus.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was set last, so callers must call setStatus before
		// broadcasting an error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	// returns the cached Playlist object, set when a playlist is
	// loaded or expanded, or by setCurrentPlaylist().
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// reports whether a playlist is currently being expanded,
	// according to the status saved in the shared preferences.
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// reports whether a playlist is currently being loaded or expanded,
	// according to the status saved in the shared preferences.
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pstatus = readStatus(context);
		return ((pstatus == PlaylistStatus.LOADING) || (pstatus == PlaylistStatus.EXPANDING));
	}
	
	// reports whether a playlist is currently being saved or expanded,
	// according to the status saved in the shared preferences.
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A store that is writing is not marked cancelled here, so a save in progress is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (store != null)) {
			if (store.isRunning() || store.isPending())
				store.state = Playlist.Store.State.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// by default, playlist files older than a day are treated as stale
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((playlistFilename != null) && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					
					// Cancellation wins over a successfully loaded playlist, which is then neither
					// cached nor broadcast.
					if (cancelled || 
							(store != null && store.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// user cancelled playlist loading prematurely
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before broadcasting so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// no filename was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String originalPlaylistId = null;
				
				final Playlist originalPlaylist = Audio259406_PlaylistManager.getCurrentPlaylist();
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;

					// gets string resource ids from intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one does not. savePlaylist
					// then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// user cancelled playlist expansion prematurely
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						// retrieve the string array resources from this application's resources
						// and build the expanded Playlist from them
						final Resources res = getResources();
						
						if (res != null) {
							// create a new playlist fresh from old playlist, and expand it
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.coverImage = originalPlaylist.coverImage;
								expander.language = originalPlaylist.language;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						// user cancelled playlist expansion prematurely
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// let a running AudioService instance know that there's an expanded playlist
							AudioService.onPlaylistExpanded(playlist);
								
							// broadcast that playlist was expanded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// decide whether playlist should be saved after expansion
							if (saveAfterExpanding) {
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is cached. If none is cached, savePlaylist reports
				// ERROR_SAVING.
				final Playlist currentPlaylist = Audio259406_PlaylistManager.getCurrentPlaylist();
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives. onHandleIntent would only see it after every intent queued ahead of it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Once set, the flag stays true for this service instance, so later LOAD or EXPAND
			// intents in the same queue report as cancelled.
			cancelled = true;
			if (store != null)
				store.state = Playlist.Store.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
