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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * and broadcasts the results.
 */
public class Audio259393_PlaylistManager extends IntentService {
	
	// Name of SharedPreferences where this class' state is saved
	private static String PREFS_NAME = "com.midanor.ce.Audio259393.PlaylistManager";
	
	// Name of SharedPreferences item where the status is saved
	private static String PREFS_ITEM_STATUS = "STATUS";
	
	// Playlist loading; file specified in intent found = load,  file specified not found = error
	private static String ACTION_LOAD = "com.midanor.ce.Audio259393.PlaylistManager.action.LOAD";
	// Playlist expanding
	private static String ACTION_EXPAND = "com.midanor.ce.Audio259393.PlaylistManager.action.EXPAND";
	// Playlist saving
	private static String ACTION_SAVE = "com.midanor.ce.Audio259393.PlaylistManager.action.SAVE";
	// Cancellation of any pending operation (loading, expanding or saving)
	private static String ACTION_CANCEL = "com.midanor.ce.Audio259393.PlaylistManager.action.CANCEL";

	//---- Extra data items passed through intent ----//

	// The name of the file that has a playlist to load or save under
	private static String EXTRA_FILENAME = "com.midanor.ce.PlaylistManager.extra.FILENAME";
	// The number of milliseconds after which to consider a stored playlist stale
	private static String EXTRA_MAX_AGE_MILLISECS = "com.midanor.ce.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The resource Id of array of strings containing filenames of expanded playlist items 
	private static String EXTRA_FILES_RES_ID = "com.midanor.ce.PlaylistManager.extra.FILES_RES_ID";
	// The resource Id of array of strings containing titles of expanded playlist items 
	private static String EXTRA_TITLES_RES_ID = "com.midanor.ce.PlaylistManager.extra.TITLES_RES_ID";
	// The resource Id of array of strings containing descriptions of expanded playlist items 
	private static String EXTRA_DESCRIPTIONS_RES_ID = "com.midanor.ce.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// The resource Id of array of strings containing track types of expanded playlist items 
	private static String EXTRA_TRACK_TYPES_RES_ID = "com.midanor.ce.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Boolean flag indicating that playlist should be automatically saved after expanding
	private static String EXTRA_SAVE_AFTER_EXPANDING = "com.midanor.ce.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Playlist status
	private static String EXTRA_STATUS = "com.midanor.ce.PlaylistManager.extra.STATUS";
	// Id of the playlist
	private static String EXTRA_PLAYLIST_ID = "com.midanor.ce.PlaylistManager.extra.PLAYLIST_ID";

	//---- Broadcast actions and intent categories ----//

	// Playlist fully loaded, playlist object can be fetched via getCurrentPlaylist()
	private static String BROADCAST_PLAYLIST_LOADED = 
		"com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Playlist loading has failed for some reason, including FileNotFound
	private static String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Playlist fully expanded, playlist object can be fetched via getCurrentPlaylist()
	private static String BROADCAST_PLAYLIST_EXPANDED = 
		"com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Playlist saved
	private static String BROADCAST_PLAYLIST_SAVED = 
		"com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Loading, expanding or saving failed or was cancelled
	private static String BROADCAST_ERROR = 
		"com.midanor.ce.Audio259393.PlaylistManager.broadcast.ERROR";

	// The playlist that is currently available (if any)
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand() on the main thread reads it to cancel work running in
	 * onHandleIntent() on the worker thread.
	 */
	private volatile Playlist.Store store;
	
	/**
	 * Volatile for the same reason as store: the main thread may cancel it mid-expand.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set from onStartCommand() and only ever set to true, so once set, every later load or expand
	 * in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate(), so every handler and helper can use it without a null check.
	 */
	private LocalBroadcastManager broadcaster;
	
	// The current status of manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Creates an IntentService. */
	public Audio259393_PlaylistManager() {
		super("Audio259393_PlaylistManager");
	}
	
	/**
	 * @param ctx Parent context
	 * @param filename Name of playlist file to load
	 * @return Intent to schedule playlist loading
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent res = new Intent(ACTION_LOAD, null, ctx, Audio259393_PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check in loadPlaylist(), so a stored playlist of any
		// age is accepted.
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return res;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed, with status
	 * set to match. On cancel the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist res = null;
		
		// Kept in a field so a CANCEL or onDestroy() can stop a load in progress.
		store = new Playlist.Store();
		
		if (store != null) {
			try {
				// Taken before load() so age counts from when loading began. Example: maxAgeMillis
				// 86,400,000 and a timestamp 90,000,000 ms before now gives STALE. A timestamp in
				// the future is also STALE unless maxAgeMillis <= 0.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						res = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(res);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return res;
	}

	/**
	 * Returns the status of playlist manager.
	 * 
	 * <p><b>WARNING:</b> Calling this method will read the status from an external
	 * place and thus it may be causing expensive I/O operations, so use
	 * sparingly (or once)!
	 * 
	 * @param ctx Context of caller
	 * @return Saved status, or UNKNOWN if none is saved
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// valueOf() needs the stored text to match a constant name, as written by setStatus();
		// renaming a constant breaks reading older saved values.
		if (prefs != null && prefs.contains(PREFS_ITEM_STATUS))
			res = PlaylistStatus.valueOf(
				prefs.getString(PREFS_ITEM_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return res;
	}
	
	/**
	 * Returns the prefix from which SharedPreferences names are derived.
	 * 
	 * @return Name portion to derive the filenames for SharedPreferences
	 */
	public static String getPrefsName()
	{
		// Example: "com.midanor.ce.Audio259393.PlaylistManager" becomes the same text with a
		// trailing '.'.
		return PREFS_NAME + '.';
	}
	
	/**
	 * Sets the specified playlist object to be the current playlist.
	 * 
	 * @param playlist New value for current playlist; set to null to take it off
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Every path ends in exactly one broadcast, SAVED or ERROR. A null playlist or a null or empty
	 * filename goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load store; onDestroy() leaves it running while status is SAVING.
			store = new Playlist.Store(playlist);
			
			if (store == null)
				return;			
			
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Send playlist saved broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError() reads it, not the saved copy.
		status = newStatus;

		// Get the editor for this class' shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		
		editor.putString(PREFS_ITEM_STATUS, newStatus.name());
		// commit() writes synchronously, so readStatus() elsewhere sees the new value once this
		// returns.
		editor.commit();		
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// Send error broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the field's value, so callers must call setStatus() before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * @return Current playlist or null if absent
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// Also true while EXPANDING.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// Also true while EXPANDING.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy()
	{
		// If the store is still busy and not saving, cancel it
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
			store.state = Playlist.Store.State.CANCELLED;
		
		// If the expander is still busy, cancel it
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Handle an intent by its action (LOAD, EXPAND, SAVE).
	 * 
	 * @param intent The value passed to the {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day. createLoadIntent() always sets 0.
				final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// If it was cancelled, report it and be done
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						// Send playlist loaded broadcast
						if (playlist != null) {
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers calling getCurrentPlaylist() get
							// this playlist.
							currentPlaylist = playlist;
							in.putExtra(EXTRA_FILENAME, filename);
							in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(in);
						}
					} else {
						// Send playlist not loaded broadcast
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Reports why loading gave no playlist: NOT_FOUND, STALE or ERROR_LOADING.
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(in);
					}
				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;				
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				Playlist baseList = currentPlaylist;
				if (baseList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = baseList.id;
				
				// Initialize expander params
				Playlist expandedList = null;
				// Each of the four IDs must name a string-array resource; a missing extra becomes
				// 0.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename leaves it on, and
				// savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
				
				if (cancelled) {
					// If we've already been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseList.id);
				} else if (baseList != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in a field so a CANCEL arriving on the main thread can stop the
						// blocking expand.
						expander = new Playlist.PlaylistExpander(baseList.id, baseList.name);
						
						if (expander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descs = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(trackTypesId);
							
							// Copy over additional playlist attributes
							expander.title = baseList.title;
							expander.author = baseList.author;
							expander.description = baseList.description;
							expander.comment = baseList.comment;
							expander.ownerClassName = baseList.ownerClassName;
							
							// Expand the playlist in a blocking manner
							expandedList = expander.expand(
								files, titles, descs, types).build();
						}
					}					
				}
				
				if (expander != null && expander.isCancelled()) {
					// If it was cancelled, report it and be done
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedList != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedList);
					
					// Send playlist expanded broadcast
					if (expandedList != null) {
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers fetch the expanded list.
						currentPlaylist = expandedList;
						in.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcaster.sendBroadcast(in);
					}
					
					// Runs after the EXPANDED broadcast, so receivers get EXPANDED first, then
					// SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedList, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; when no playlist is set, this reports ERROR_SAVING.
				savePlaylist(currentPlaylist,  intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: by the time this runs, the job it targeted has already
				// finished or been stopped.
				; // already cancelled in onStartCommand()
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// For cancellation, do it before it gets into onHandleIntent()
		if (intent != null) {
			// Handled here because onStartCommand() runs on the main thread on arrival, while
			// onHandleIntent() handles intents one at a time and would only see CANCEL after the
			// running job ends.
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.Store.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Leads to onDestroy(), which also cancels any busy store or expander.
				stopSelf();
			}
		}
		
		// Still passed on, so CANCEL is queued and reaches onHandleIntent() as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
