/*
 * Keeps an in-memory map of cached audio items for one named cache file and runs the helper
 * services that download audio, save that map and load it. Requests arrive as onStartCommand
 * actions or as calls through the bound binder. The service updates the current AudioCacheMap and
 * starts FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with intents, then
 * learns their outcomes from local broadcasts handled by four inner receivers registered in
 * onCreate. Status changes and outcomes are passed on as AudioCache broadcasts. A static registry
 * holds maps by file name across switches. A download counter keeps the service in the foreground
 * until the counted downloads end, then saves if anything changed.
 */
package com.midanor.ce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceLink, and onBind hands clients a binder wrapping this instance, so the
 * public methods below can be called directly as well as through start intents.
 */
public class AudioCacheService extends Service implements CacheServiceLink {

	/**
	 * Name of the cache file that cacheMap belongs to; it is empty until setCurrentFile picks one.
	 * Downloads carry it so that their result broadcasts can be matched against it after a switch.
	 */
	private String currentFilename = "";
	/**
	 * loadingFilename and savingFilename name the load or save in progress; repeat requests for
	 * the same name are dropped, and loader or saver broadcasts for other names are ignored.
	 * onCreate sets both to empty when it registers their receivers. A non-empty queuedFilename is
	 * loaded once the running save reports back.
	 */
	private String loadingFilename, savingFilename, queuedFilename = "";

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy; the null checks keep each of those steps to a single run per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A change counts as unsaved while lastChangeTime is later than lastSaveTime. When SAVED
     * arrives, lastSaveTime becomes saveStartTime, the time that save started, so changes made
     * since then still count as unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /**
     * Keys that startDownload handed to the downloader or that were reported DOWNLOADING. The set
     * is null when empty, and every remover sets it back to null after the last key goes, so
     * membership is always tested through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented each time startDownload goes to the foreground. Every finished, cancelled or
     * failed download of a current or pending key decrements it. It is clamped at 0, and reaching
     * 0 saves the current map if it changed and removes the foreground notification.
     * A startDownload that downloads nothing gives its count back at once.
     */
    private int activeDownloads;

    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast; when
     * null, only the broadcast is sent.
     */
    private Listener listener;

	// Active cache maps, by file name.
	private static Map<String,AudioCacheMap> cacheMaps;

	// For notifications
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate and used to replace the download notification in place on each PROGRESS
     * broadcast.
     */
    private NotificationManager notificationManager;

	/**
	 * Creates the set on demand, because removers null it when it empties. Adding a key that is
	 * already present keeps one entry, so a key added by startDownload and again on DOWNLOADING is
	 * still one pending download.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Passes on deletions reported by the map: success becomes a DELETED broadcast with key and
	 * path, failure an ERROR broadcast whose message names the path. It is attached to each map
	 * this service adopts and detached in onDestroy.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else { // Error
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The map for currentFilename. switchToFile and the merge-and-delete load replace it and
	 * onDestroy sets it to null, which is why most methods test it for null first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Attached to each adopted map. Every status change stamps lastChangeTime, which is what makes
	 * isChangedSinceSave true and lets the next conditional save run, then broadcasts
	 * STATUS_CHANGE with the state name and the item key.
	 */
	private Listener statusListener = new Listener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.midanor.ce.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.midanor.ce.extra.STATUS", state.name());
			intent.putExtra("com.midanor.ce.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Set in onCreate; every broadcast this class sends or receives goes through it, so they are
	 * delivered only within the app's process.
	 */
	LocalBroadcastManager localBroadcastManager;

//=================================================================================================================

    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        // A null or empty name is ignored, and a null map removes the name, so registerMap(name,
        // null) unregisters it. The registry is created on first use as a ConcurrentHashMap, which
        // refuses null keys and values; the checks keep nulls from reaching it.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
            	cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                	cacheMaps.put(filename, cacheMap);
                } else {
                	cacheMaps.remove(filename);
                }
            }
        }
    }

	/**
	 * Returns null for a null or empty name, an unknown name, or before any map was registered;
	 * switchToFile takes null as the cue to build a new map and start a load.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

//=================================================================================================================

	private void saveCurrentIfChanged() {
		// Saves only when a status change is newer than the start of the last completed save.
		// startSave still drops the call if currentFilename is empty or a save for it is running.
		if (isChangedSinceSave()) {
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Stores a flag under the key notfound_ plus the name in the service's private preferences;
	 * mergeAndDelete reads the same key and skips that name from then on. apply writes in the
	 * background and returns at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
    		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    		if (preferences != null) {
    			SharedPreferences.Editor editor = preferences.edit();
    			if (editor != null) {
    				editor.putBoolean("notfound_" + filename, true);
    				editor.apply();
    			}
    		}
		}
	}

	/**
	 * Drops a null map, an empty name or a name already being saved, so at most one save per name
	 * is in flight until the saver answers and clears savingFilename. The map is registered under
	 * the name before the saver is started with nothing but the name in its intent.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && !filename.equals(savingFilename)) {
    		Intent intent = new Intent(this, AudioCacheSaver.class);
    		registerMap(filename, cacheMap);
    		intent.putExtra("com.midanor.ce.extra.FILENAME", filename);
    		savingFilename = filename;
    		saveStartTime = System.currentTimeMillis();
    		// ContextCompat.startForegroundService uses startForegroundService on API 26 and above
    		// and plain startService below.
    		ContextCompat.startForegroundService(this, intent);
		}
	}

	private void switchToFile(String filename, boolean merge) {
		// A registered map for the name is adopted and given this service's listeners. Otherwise
		// a new map stands in (with the entries being left, with merge), is registered, and a
		// load is started. Its result arrives later as LOADED.
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache != null) {
			// Rewiring the listeners makes status changes on the adopted map stamp lastChangeTime
			// and broadcast through this service.
			newCache.mapListener = mapListener;
			newCache.statusListener = statusListener;
			if (merge) {
				// A map is never merged into itself, which would happen when the name's registered
				// map is already the current one.
				if ((cacheMap != null) && (newCache != cacheMap)) {
					newCache.mergeFrom(cacheMap);
				}
			}
			cacheMap = newCache;
		} else {
			AudioCacheMap oldCache = cacheMap;
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			if (merge && (oldCache != null)) {
				cacheMap.mergeFrom(oldCache);
			}
			registerMap(filename, cacheMap);
			loadFile(filename);
		}
		// currentFilename changes at once, before any load finishes, so the LOADED handler, which
		// acts only when the loaded name equals currentFilename, accepts this load.
		currentFilename = filename;
	}

	/**
	 * Gives back one count; at zero or below it clamps to zero, saves the current map if it
	 * changed and removes the foreground notification. The receivers repeat these same steps
	 * inline.
	 */
	private void releaseDownloadCount() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Example: a status change at time 1000 after a save that started at 900 gives 1000 > 900, so
	 * a save is due; if nothing changed since, lastChangeTime is at most lastSaveTime and the
	 * result is false.
	 */
	private boolean isChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

    /**
     * Built once and reused, so each PROGRESS only swaps text and progress. The channel id
     * audio_cache matches the channel created in onCreate on API 26 and above; setOnlyAlertOnce
     * keeps the repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whichever name cacheMap was loaded for; a
     * SAVE_CACHE with an explicit name therefore writes the current map under that name.
     */
    private void saveCache(String filename) {
    	startSave(filename, cacheMap);
    }

    /**
     * Generic error with an empty FILE and no message, sent when a save or load fails or a
     * download error comes without its own message.
     */
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.midanor.ce.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.midanor.ce.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A repeat request for the name already loading is dropped until a loader broadcast for it
     * clears loadingFilename. Starting a load also clears a matching queuedFilename, so the saver
     * receiver will not load it a second time.
     */
    final void loadFile(String filename) {
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra("com.midanor.ce.extra.FILENAME", filename);
    		loadingFilename = filename;
    		startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
    }

    /**
     * These setters forward to the current map and do nothing while it is null, as it is after
     * onDestroy.
     */
    public final void updateProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
    }

    public final void updateStatus(String key, CacheItem.CacheItemState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
    }

    /**
     * The key goes out as FROM_URI because item keys are the URIs the files are downloaded from.
     */
    final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.midanor.ce.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.midanor.ce.extra.FROM_URI", key);
		intent.putExtra("com.midanor.ce.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
    }

    public final void setAvailable(String key, boolean available) {
		if (cacheMap != null) {
			cacheMap.setAvailable(key, available);
		}
    }

    /**
     * Returns true when the key is already pending, the cached copy is reused, or the download is
     * handed to FileDownloader; false when nothing can start (no map, empty key, or caching
     * disabled). The foreground notification starts and the count is taken before any check, so
     * every path that downloads nothing must give the count back.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean doAutoplay, PendingIntent intent) {
		// A pending key is not counted again, so one download never holds two counts.
		if (isPending(fromUri)) {
			return true;
		} else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
			++activeDownloads;
			// The notification id is the same one the PROGRESS handler updates, so progress
			// replaces this notification rather than adding another.
			startForeground(R.id.audio_download_notification, notification);

			if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
				// Without overwrite, an entry marked available is reused only if its file still
				// exists; a missing file falls through and is downloaded again to a fresh path.
				if (!overwrite && cacheMap.isAvailable(fromUri)) {
					String filePath = cacheMap.getFilePath(fromUri);
    				File file = new File(filePath);
    				if (file.exists()) {
    					// READY plus an ALREADY_IN_CACHE broadcast carrying the stored path let
    					// listeners use the file at once.
    					cacheMap.setStatus(fromUri, CacheItem.CacheItemState.READY);
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction("com.midanor.ce.AudioCache.broadcast.ALREADY_IN_CACHE");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcastIntent.putExtra("com.midanor.ce.extra.FROM_URI", fromUri);
    					broadcastIntent.putExtra("com.midanor.ce.extra.TO_PATH", filePath);
    					localBroadcastManager.sendBroadcast(broadcastIntent);
        				// Nothing is downloaded, so the count taken above is given back.
        				releaseDownloadCount();
        				return true;
    				}
				}

				// With caching disabled no download starts; control falls to the release below and
				// the method returns false.
				if (CacheSettings.isEnabled()) {
        			cacheMap.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
        			// mkdirs creates any missing parent directories and does nothing when the
        			// directory already exists.
        			new File(cacheMap.getCacheDirectory()).mkdirs();
        			// The new path is stored in the map and then read back for the intent, so the
        			// downloader writes exactly where the map points.
        			String filePath = cacheMap.createFilePath(fromUri);
        			cacheMap.setPath(fromUri, filePath);

        			Intent downloadIntent = new Intent(this, FileDownloader.class);
        			downloadIntent.putExtra("com.midanor.ce.extra.FROM_URI", fromUri);
        			downloadIntent.putExtra("com.midanor.ce.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        			downloadIntent.putExtra("com.midanor.ce.extra.ACCEPT_HEADER", "audio/*");

        			downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY", doAutoplay);
					// The current cache file name travels with the download and comes back in its
					// broadcasts, letting FileDownloaderReceiver tell whether the result still
					// belongs to the current map after a switch.
					downloadIntent.putExtra("com.midanor.ce.extra.AUDIO_CACHE_FILENAME", currentFilename);

        			long timestamp = System.currentTimeMillis();
        			downloadIntent.putExtra("com.midanor.ce.extra.TIMESTAMP", timestamp);

                    if (intent != null) {
                        downloadIntent.putExtra("com.midanor.ce.extra.AUTOPLAY_INTENT", intent);
                    }

        			// The downloader is always told not to overwrite, whatever the caller passed;
        			// the overwrite argument only decides above whether an existing cached copy is
        			// reused.
        			downloadIntent.putExtra("com.midanor.ce.extra.OVERWRITE", false);

        			// Marks text/html as an unacceptable reply type for this audio download.
        			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        			unacceptableMimeTypes.add("text/html");
        			downloadIntent.putStringArrayListExtra("com.midanor.ce.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        			startService(downloadIntent);
					// The key becomes pending only after the downloader is started; the later
					// DOWNLOADING broadcast adds it again, which the set absorbs.
					addPendingDownload(fromUri);
					return true;
				}
			}
			// Nothing is downloaded, so the count taken above is given back.
			releaseDownloadCount();
			return false;
		}
    }

    final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.midanor.ce.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.midanor.ce.extra.FROM_URI", key);
		intent.putExtra("com.midanor.ce.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges the current map into the loaded one, makes that the current map,
     * deletes the other file and marks its name not found. Names already marked not found and the
     * current name are skipped. filename must not be null.
     */
    public final void mergeAndDelete(String filename) {
		if (filename.length() > 0) {
				boolean notFound = false;
				if (filename.length() > 0) {
		    		SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		    		if (preferences != null) {
		    			notFound = preferences.getBoolean("notfound_" + filename, false);
		    		}
				}
				if (!notFound && !filename.equals(currentFilename)) {
		    		Intent intent = new Intent(this, AudioCacheLoader.class);
		    		intent.putExtra("com.midanor.ce.extra.FILENAME", filename);
		    		intent.putExtra("com.midanor.ce.extra.MERGE_AND_DELETE", true);
		    		startService(intent);
				}
		}
    }

    /**
     * Same ERROR action as broadcastError, but it carries a message and puts the item key in FILE.
     */
    final void broadcastErrorFor(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.midanor.ce.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.midanor.ce.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.midanor.ce.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same name: nothing happens. No current name yet: the current entries are merged into the new
     * file's map, so items touched before any file was chosen are kept. Otherwise the current map
     * is registered and saved under its old name, then the new file's map replaces it without
     * merging. With no map at all the switch happens without a save. filename must not be null.
     */
    public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if ((currentFilename == null) || (currentFilename.length() <= 0)) {
					switchToFile(filename, true);
					return;
				}
	    		// Registering before the save lets a later switch back to this name adopt the map
	    		// from the registry instead of loading it again.
	    		registerMap(currentFilename, cacheMap);
	    		saveCache(currentFilename);
			}
			switchToFile(filename, false);
		}
    }

    /**
     * A null set, as when nothing is pending, or a null key both give false.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * A plain queued download: any existing cached copy is kept, with no autoplay.
     */
    public final boolean queueDownload(String key) {
    	return startDownload(key, false, false, null);
	}

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL sent to FileDownloader; the count and
     * pending entry are settled when the CANCELLED broadcast comes back. Any other state, a
     * missing map or an empty key does nothing.
     */
    public final void cancelDownload(String key) {
		if (cacheMap != null) {
			if ((key != null) && (key.length() > 0)) {
				CacheItem.CacheItemState status = cacheMap.getStatus(key);
				if ((status == CacheItem.CacheItemState.QUEUED) || (status == CacheItem.CacheItemState.DOWNLOADING)) {
					Intent cancelIntent = new Intent("com.midanor.ce.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.midanor.ce.extra.FROM_URI", key);
					long timestamp = System.currentTimeMillis();
					cancelIntent.putExtra("com.midanor.ce.extra.TIMESTAMP", timestamp);
					cancelIntent.putExtra("com.midanor.ce.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(cancelIntent);
				}
			}
		}
    }

	/**
	 * Here the argument is an item key. Returns true whenever caching is enabled and the item is
	 * marked available, even if its path is empty or the delete later fails. The delete runs in a
	 * FileDeleteTask whose callback updates the map and broadcasts; a file already gone is simply
	 * marked unavailable and READY.
	 */
	public final boolean removeCachedFile(final String filename) {
        if ((cacheMap != null) && (filename != null) && (filename.length() > 0) && CacheSettings.isEnabled()
                && cacheMap.isAvailable(filename)) {
            final String path = cacheMap.getFilePath(filename);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setAvailable(filename, false);
    							cacheMap.setStatus(filename, CacheItem.CacheItemState.READY);
                                broadcastDeleted(filename, path);
                            } else { // Error
                                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                } else {
                	cacheMap.setAvailable(filename, false);
					cacheMap.setStatus(filename, CacheItem.CacheItemState.READY);
                }
            }
            return true;
		}
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
    }

    public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		} else {
			return false;
		}
    }

    public final boolean isInCache(String key) {
		if (cacheMap != null) {
			return cacheMap.isAvailable(key);
		} else {
			return false;
		}
    }

    /**
     * Gives an empty string, not null, when there is no map.
     */
    public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		} else {
			return "";
		}
    }

    /**
     * Sent after both a normal load and a merge-and-delete, each time with the loaded name.
     */
    final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.midanor.ce.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.midanor.ce.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; only the file name is carried, so
     * receivers cannot tell which of the two was cancelled.
     */
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.midanor.ce.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.midanor.ce.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
    }

//=================================================================================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
    	super.onCreate();

		// Must come first: the status listener, every broadcast and the receiver registrations
		// below all use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; this one has low importance, stays hidden on
        // the lock screen and shows no badge, lights or vibration. Its id matches the one in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

		// The field initialiser has already made a map; it is replaced only if it is null or the
		// shared EMPTY map, and then the status listener is attached.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
	        IntentFilter downloaderFilter = new IntentFilter("com.midanor.ce.FileDownloader.broadcast.DOWNLOADED");
	        downloaderFilter.addAction("com.midanor.ce.FileDownloader.broadcast.DOWNLOADING");
	        downloaderFilter.addAction("com.midanor.ce.FileDownloader.broadcast.PROGRESS");
	        downloaderFilter.addAction("com.midanor.ce.FileDownloader.broadcast.CANCELLED");
	        downloaderFilter.addAction("com.midanor.ce.FileDownloader.broadcast.ERROR");
	        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
	        }
        }

        if (saverReceiver == null) {
	        IntentFilter saverFilter = new IntentFilter("com.midanor.ce.AudioCacheSaver.broadcast.SAVED");
	        saverFilter.addAction("com.midanor.ce.AudioCacheSaver.broadcast.CANCELLED");
	        saverFilter.addAction("com.midanor.ce.AudioCacheSaver.broadcast.ERROR");
	        saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
	        	// Starts with no save in progress, so the first startSave for any name is not
	        	// dropped.
	        	savingFilename = "";
	        }
        }

        if (loaderReceiver == null) {
	        IntentFilter loaderFilter = new IntentFilter("com.midanor.ce.AudioCacheLoader.broadcast.LOADED");
	        loaderFilter.addAction("com.midanor.ce.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        loaderFilter.addAction("com.midanor.ce.AudioCacheLoader.broadcast.CANCELLED");
	        loaderFilter.addAction("com.midanor.ce.AudioCacheLoader.broadcast.ERROR");
	        loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
	        	// Starts with no load in progress, so the first loadFile for any name is not
	        	// dropped.
	        	loadingFilename = "";
	        }
        }

        if (updaterReceiver == null) {
	        IntentFilter updaterFilter = new IntentFilter("com.midanor.ce.AudioCacheUpdater.broadcast.SAVED");
	        updaterFilter.addAction("com.midanor.ce.AudioCacheUpdater.broadcast.CANCELLED");
	        updaterFilter.addAction("com.midanor.ce.AudioCacheUpdater.broadcast.ERROR");
	        updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        updaterReceiver = new AudioCacheUpdaterReceiver();
	        if (updaterReceiver != null) {
	        	localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
	        }
        }
    }

	@Override
	public void onDestroy() {
        // Receivers are removed first, so no broadcast reaches this instance while it tears down.
        if (downloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }

        if (saverReceiver != null) {
        	localBroadcastManager.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	savingFilename = "";
        }

        if (loaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFilename = "";
        }

        if (updaterReceiver != null) {
        	localBroadcastManager.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }

		// A final save runs if anything changed; its SAVED answer will not reach this instance,
		// whose saver receiver is already gone, so lastSaveTime is not updated for it.
		saveCurrentIfChanged();

        // Detaching the listeners stops a map that stays in the static registry from calling back
        // into this destroyed service.
        if (cacheMap != null) {
        	cacheMap.statusListener = null;
        	cacheMap.mapListener = null;
        }
		cacheMap = null;
    	super.onDestroy();
	}

    @Override
    public void onLowMemory() {
		super.onLowMemory();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// intent and its action must be non-null here. START, SET_ITEM and unknown actions do
    	// nothing beyond keeping the service started.
    	String action = intent.getAction();
		if (action.equals("com.midanor.ce.AudioCache.action.START")) {
			// Do nothing.
		}
    	else if (action.equals("com.midanor.ce.AudioCache.action.SAVE_CACHE")) {
	    	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
    		// A missing name falls back to the current file; if both are empty, startSave drops
    		// the request.
    		if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
    			filename = currentFilename;
    		}
            boolean onlyIfChanged = intent.getBooleanExtra("com.midanor.ce.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save unless a status change came after the start of the
            // last completed save.
            if (!onlyIfChanged || isChangedSinceSave()) {
				saveCache(filename);
            }
    	} else if (action.equals("com.midanor.ce.AudioCache.action.LOAD_CACHE")) {
	    	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
    		if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
    			filename = currentFilename;
    		}
			loadFile(filename);
    	} else if (action.equals("com.midanor.ce.AudioCache.action.SET_ITEM")) {
			// Do nothing.
		}
        else if (action.equals("com.midanor.ce.AudioCache.action.DOWNLOAD")) {
            String fileKey = intent.getStringExtra("com.midanor.ce.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.midanor.ce.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.midanor.ce.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.midanor.ce.extra.AUTOPLAY_INTENT");
            startDownload(fileKey, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.midanor.ce.AudioCache.action.DELETE")) {
            String fileKey = intent.getStringExtra("com.midanor.ce.extra.FROM_URI");
            removeCachedFile(fileKey);
        }
		// START_NOT_STICKY: if the process is killed, the service is not recreated until a new
		// start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
    }


//=================================================================================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every downloader broadcast carries the cache file name the download was started for.
            // Results are applied to the current map when that name is still current or when the
            // current map already holds the key, which also covers downloads started for another
            // file.
            String action = intent.getAction();
	    	String filename = intent.getStringExtra("com.midanor.ce.extra.AUDIO_CACHE_FILENAME");
	    	boolean isCurrent = ((filename != null) && filename.equals(currentFilename));
            if ("com.midanor.ce.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.midanor.ce.extra.FROM_URI");
				// Marks the item downloading and pending, then passes DOWNLOADING on to listeners
				// with the target path.
				if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
	                String path = intent.getStringExtra("com.midanor.ce.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADING);
					addPendingDownload(key);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.midanor.ce.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.midanor.ce.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.midanor.ce.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
            }
            if ("com.midanor.ce.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.midanor.ce.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					// Update the current cache.
					if (isCurrent || cacheMap.contains(key)) {
	                    String path = intent.getStringExtra("com.midanor.ce.extra.TO_PATH");
            			cacheMap.setAvailable(key, true);
                		cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                		boolean doAutoplay = intent.getBooleanExtra("com.midanor.ce.extra.AUTOPLAY", false);
						// Autoplay fires the caller's PendingIntent only after the item is marked
						// available and DOWNLOADED; a PendingIntent that was cancelled is ignored.
						if (doAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.midanor.ce.extra.AUTOPLAY_INTENT");
		    				if (autoplayIntent != null) {
                    			try {
                    				autoplayIntent.send();
		    					}
								catch (PendingIntent.CanceledException ignored) {
		    					}
		    				}
						}

						// Decided before the key leaves the pending set, because isPending(key)
						// would be false afterwards.
						boolean cancelNotificationService = isCurrent || isPending(key);

                		if (pendingDownloads != null) {
                			pendingDownloads.remove(key);
                			if (pendingDownloads.isEmpty()) {
                				pendingDownloads = null;
                			}
                		}

						broadcastDownloaded(key, path);
						// Same release steps as releaseDownloadCount, taken only for a download
						// this service counted.
						if (cancelNotificationService) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
                    			stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file; let the updater record it there.
					if (!isCurrent) {
	                    // A result for another file may already have updated the current map above
	                    // when that map holds the key; both updates happen then.
	                    String path = intent.getStringExtra("com.midanor.ce.extra.TO_PATH");
						if ((filename != null) && !filename.isEmpty() &&
							(key != null) && !key.isEmpty() &&
							(path != null) && !path.isEmpty()) {
        					Intent downloadIntent = new Intent("com.midanor.ce.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        					if (intent != null) {
        						// All the downloader's extras are copied, then the cache file, key
        						// and path are set under the names the updater reads.
        						downloadIntent.putExtras(intent.getExtras());
        					}
        					downloadIntent.putExtra("com.midanor.ce.extra.AUDIO_CACHE_FILENAME", filename);
        					downloadIntent.putExtra("com.midanor.ce.extra.KEY", key);
        					downloadIntent.putExtra("com.midanor.ce.extra.PATH", path);
        					ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
						}
					}
				}
            } else if ("com.midanor.ce.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.midanor.ce.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
            		// Missing byte counts default to 0.
            		long progressBytes = intent.getLongExtra("com.midanor.ce.extra.PROGRESS_BYTES", 0);
            		long totalBytes = intent.getLongExtra("com.midanor.ce.extra.TOTAL_BYTES", 0);
                    String message = "";
	                String path = intent.getStringExtra("com.midanor.ce.extra.TO_PATH");
	                if (path != null) {
		                message = path;
	                    // The notification text is the file name part of the target path, cut
	                    // after the last '/' or, failing that, the last '\\'. Example:
	                    // /data/cache/a1.mp3 shows a1.mp3; a path with neither separator is shown
	                    // whole.
	                    int index = path.lastIndexOf('/');
	                    if (index < 0) {
	                        index = path.lastIndexOf('\\');
	                    }
	                    if (index >= 0) {
	                        ++index;
	                        message = message.substring(index);
	                    }
	                }
                    // Byte counts are narrowed to int for setProgress, so values beyond
                    // Integer.MAX_VALUE wrap; a total of 0 gives a bar with a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
            } else if ("com.midanor.ce.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.midanor.ce.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
            		// Status becomes CANCELLED; only a download counted for this service, current
            		// file or still pending, gives back its pending entry and count.
            		cacheMap.setStatus(key, CacheItem.CacheItemState.CANCELLED);
					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
    						pendingDownloads.remove(key);
    						if (pendingDownloads.isEmpty()) {
    							pendingDownloads = null;
    						}
    					}
    					--activeDownloads;
    					if (activeDownloads <= 0) {
    						activeDownloads = 0;
    						saveCurrentIfChanged();
    						stopForeground(true);
    					}
					}
				}
            } else if ("com.midanor.ce.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.midanor.ce.extra.FROM_URI");
				if ((key != null) && (key.length() > 0) && (isCurrent || cacheMap.contains(key))) {
            		cacheMap.setStatus(key, CacheItem.CacheItemState.ERROR);
                    String message = intent.getStringExtra("com.midanor.ce.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key; without one, the
                    // generic broadcastError is sent instead.
                    if ((message != null) && (message.length() > 0)) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.midanor.ce.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The downloader's message is passed on as the error message, the key as FILE.
						broadcastIntent.putExtra("com.midanor.ce.extra.ERROR_MESSAGE", message);
						broadcastIntent.putExtra("com.midanor.ce.extra.FILE", key);
						localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
					    broadcastError();
                    }

					// As with CANCELLED, only the current file or a pending key releases, so a key
					// that was never counted does not lower the count.
					if (isCurrent || isPending(key)) {
						if (pendingDownloads != null) {
    						pendingDownloads.remove(key);
    						if (pendingDownloads.isEmpty()) {
    							pendingDownloads = null;
    						}
    					}
    					--activeDownloads;
    					if (activeDownloads <= 0) {
    						activeDownloads = 0;
    						saveCurrentIfChanged();
    						stopForeground(true);
    					}
					}
				}
            }
        }
    }

//=================================================================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only answers naming the save in progress count; others are ignored. Each outcome
        	// clears savingFilename, so the same name can be saved again, and then starts any
        	// queued load.
        	String action = intent.getAction();
            if ("com.midanor.ce.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
            	if ((filename != null) && filename.equals(savingFilename)) {
            		lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.midanor.ce.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.midanor.ce.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						// loadFile already clears queuedFilename when it starts; the assignment
						// below also clears it when loadFile skipped the name because that name
						// was already loading.
						loadFile(queuedFilename);
						queuedFilename = "";
					}
            	}
            } else if ("com.midanor.ce.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
            	if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
            	}
            } else if ("com.midanor.ce.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
            	if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
            	}
            }
        }
    }

//=================================================================================================================

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// LOADED is handled in two modes set by MERGE_AND_DELETE; the other outcomes clear
        	// loadingFilename for the load in progress, except in merge-and-delete mode.
        	String action = intent.getAction();
            if ("com.midanor.ce.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
            	if ((filename != null) && (filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.midanor.ce.extra.MERGE_AND_DELETE", false);
					// Merge-and-delete succeeds only if a map is registered under the loaded name
					// and that name is not current. The current map is merged into it, it becomes
					// current and is registered under currentFilename, then the loaded file is
					// deleted, marked not found and dropped from the registry.
					if (mergeAndDelete) {
	            		boolean success = false;
		        		if ((filename.length() > 0) && !filename.equals(currentFilename)) {
		        			AudioCacheMap newCache = getCacheMap(filename);
		        			if (newCache != null) {
	    						if (newCache != null) {
	    							newCache.mapListener = mapListener;
	    							newCache.statusListener = statusListener;
	    							if (newCache != cacheMap) {
	    								if (cacheMap != null) {
	    									newCache.mergeFrom(cacheMap);
	    								}
	    							}
	    							cacheMap = newCache;
	    						}
	    						registerMap(currentFilename, cacheMap);
				    			// getFileStreamPath resolves the name inside the app's private
				    			// files directory; the delete task's result is not used.
				    			File file = AudioCacheService.this.getFileStreamPath(filename);
				    			final String fullPath = file.getAbsolutePath();
				    			if (file.exists()) {
				        			FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
				        				@Override
									public final void onDeleted(boolean success) {
										}
				        			});
				        			fileDeleteTask.execute(fullPath);
				    			}
				        		// Marked not found even when no file existed, so mergeAndDelete
				        		// skips this name from now on.
				        		markNotFound(AudioCacheService.this, filename);
				        		if (filename.length() > 0) {
				        			if (cacheMaps != null) {
				        				cacheMaps.remove(filename);
				        			}
				        		}
				        		success = true;
		        			}
		        		}
		        		if (success) {
		    				// Stamping a change makes the next conditional save write the merged
		    				// map.
		    				lastChangeTime = System.currentTimeMillis();
		        			broadcastLoaded(filename);
		        		}
					} else {
						// A normal load is applied only if its name is still the current file; a
						// load for a name switched away from is not applied.
						if (filename.equals(currentFilename)) {
							// Adopts whatever map is now registered under the name and, if it
							// differs from the current map, merges the current entries into it.
							switchToFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
				    		lastChangeTime = System.currentTimeMillis();
		        			broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
            	}
            } else if ("com.midanor.ce.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
            	// Only the load in progress counts; a cancel for another name is ignored.
            	if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
            	}
            } else if ("com.midanor.ce.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
            	boolean mergeAndDelete = intent.getBooleanExtra("com.midanor.ce.extra.MERGE_AND_DELETE", false);
				// In merge-and-delete mode a missing file is only marked not found, so
				// mergeAndDelete stops asking for it; no error is broadcast.
				if (mergeAndDelete) {
        			markNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
            } else if ("com.midanor.ce.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.midanor.ce.extra.FILENAME");
            	boolean mergeAndDelete = intent.getBooleanExtra("com.midanor.ce.extra.MERGE_AND_DELETE", false);
				// Errors in merge-and-delete mode are dropped; only the tracked load broadcasts
				// ERROR and clears loadingFilename.
				if (!mergeAndDelete) {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
            }
        }
    }

//=================================================================================================================

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Handles the updater's answer for a download recorded in another cache file. SAVED
        	// fires autoplay and sends DOWNLOADED whether or not the key is pending, while only a
        	// pending key, one this service counted, gives back its count. CANCELLED and ERROR
        	// only release a pending key and broadcast nothing.
        	String action = intent.getAction();
            if ("com.midanor.ce.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            	String key = intent.getStringExtra("com.midanor.ce.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
            		String path = intent.getStringExtra("com.midanor.ce.extra.PATH");
            		boolean doAutoplay = intent.getBooleanExtra("com.midanor.ce.extra.AUTOPLAY", false);
					if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.midanor.ce.extra.AUTOPLAY_INTENT");
	    				if (autoplayIntent != null) {
                			try {
                				autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
	    					}
	    				}
					}

					// The pending check keeps a key that was already released, or never counted,
					// from lowering the count a second time.
					if (isPending(key)) {
						if (pendingDownloads != null) {
    						pendingDownloads.remove(key);
    						if (pendingDownloads.isEmpty()) {
    							pendingDownloads = null;
    						}
    					}

						broadcastDownloaded(key, path);

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
            				stopForeground(true);
						}
					} else {
                    	broadcastDownloaded(key, path);
					}
            	}
            } else if ("com.midanor.ce.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            	String key = intent.getStringExtra("com.midanor.ce.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Releases the count with the same steps as releaseDownloadCount, but only for
					// a pending key.
					if (isPending(key)) {
						if (pendingDownloads != null) {
    						pendingDownloads.remove(key);
    						if (pendingDownloads.isEmpty()) {
    							pendingDownloads = null;
    						}
    					}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
            				stopForeground(true);
						}
					}
            	}
            } else if ("com.midanor.ce.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            	String key = intent.getStringExtra("com.midanor.ce.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Releases the count with the same steps as releaseDownloadCount, but only for
					// a pending key; unlike a downloader error, no ERROR broadcast is sent.
					if (isPending(key)) {
						if (pendingDownloads != null) {
    						pendingDownloads.remove(key);
    						if (pendingDownloads.isEmpty()) {
    							pendingDownloads = null;
    						}
    					}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
            				stopForeground(true);
						}
					}
            	}
            }
        }
    }

}
