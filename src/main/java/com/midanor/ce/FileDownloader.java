package com.midanor.ce;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These are volatile because they cross threads: onHandleIntent sets fromUri and timestamp on
     * the worker thread for onStartCommand, and onStartCommand and onDestroy set cancelled on the
     * main thread for onHandleIntent.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }


    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI. If no name can be guessed,
        // this throws instead of returning null.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toFile, filename);
            }
        }
        // With overwrite off, an existing file is returned without downloading, and the caller
        // still broadcasts it as downloaded.
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however often acquire ran. If acquire is unsupported, the download goes ahead
                // without the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            try {
                String toFilePath = toFile.getAbsolutePath();
                broadcastManager.sendBroadcast(downloadingIntent(fromUri, toFilePath, intent));
                // The listener gets its own copy of the Intent, so its progress broadcasts carry
                // the request's extras.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                // A cancel that came before this listener was set still stops the transfer.
                progressListener.cancelled = cancelled;
                FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException is reported as an error broadcast and gives null, so no
                // downloaded broadcast follows.
                broadcastError(fromUri, e.getMessage(), intent);
            }
        } finally {
            // The lock is released only if still held, because acquire may have failed.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private final class ProgressListener implements FileTransfer.DownloadListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is 5% of the total but never below 2 MiB. For 100 MiB that gives 5
            // MiB; for 10 MiB, 5% is 0.5 MiB, so 2 MiB is used. An unknown total of 0 also gives 2
            // MiB.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and returning true tells the transfer
            // to stop.
            if (!cancelled) {
                broadcastManager.sendBroadcast(progressIntent(fromUri, progressBytes, totalBytes, intent));
            }
            return cancelled;
        }
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        broadcastManager.sendBroadcast(cancelledIntent(fromUri, intent));
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        broadcastManager.sendBroadcast(errorIntent(fromUri, errorMessage, intent));
    }

    // Broadcast related

    private static final String EXTRA_FROM_URI = "com.midanor.ce.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.midanor.ce.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.midanor.ce.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.midanor.ce.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.midanor.ce.extra.TOTAL_BYTES";

    private static final String ACTION_BROADCAST_DOWNLOADING = "com.midanor.ce.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.midanor.ce.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.midanor.ce.FileDownloader.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PROGRESS = "com.midanor.ce.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_CANCELLED = "com.midanor.ce.FileDownloader.broadcast.CANCELLED";

    /**
     * Returns an Intent that can be broadcast to indicate that downloading has started.
     * @param fromUri The uri being downloaded
     * @param toPath The local file path where the file will be saved
     * @param parentIntent The parent Intent whose extras should be added to this Intent
     * @return An Intent that can be broadcast locally to indicate that downloading has started
     */
    private static Intent downloadingIntent(String fromUri, String toPath, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The parent extras are copied first, so the extras put after them override any parent
        // values with the same keys.
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }

    /**
     * Returns an Intent that can be broadcast to indicate that downloading has finished.
     * @param fromUri The uri that was downloaded
     * @param toPath The local file path where the file is saved
     * @param parentIntent The parent Intent whose extras should be added to this Intent
     * @return An Intent that can be broadcast locally to indicate that downloading has finished
     */
    private static Intent downloadedIntent(String fromUri, String toPath, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }

    /**
     * Returns an Intent that can be broadcast to indicate that an error has occurred.
     * @param fromUri The uri being downloaded
     * @param errorMessage  The error message
     * @param parentIntent The parent Intent whose extras should be added to this Intent
     * @return An Intent that can be broadcast locally to indicate that an error has occurred
     */
    private static Intent errorIntent(String fromUri, String errorMessage, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        return intent;
    }

    /**
     * Returns an Intent that can be broadcast to indicate that downloading has made some progress.
     * @param fromUri The uri being downloaded
     * @param progressBytes  The number of bytes from fromUri that have been downloaded so far
     * @param totalBytes The total number of bytes to be downloaded from fromUri
     * @param parentIntent The parent Intent whose extras should be added to this Intent
     * @return An Intent that can be broadcast locally to indicate that downloading has made some progress
     */
    private static Intent progressIntent(String fromUri, long progressBytes, long totalBytes, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        return intent;
    }

    /**
     * Returns an Intent that can be broadcast to indicate that downloading has been cancelled.
     * @param fromUri The uri being downloaded
     * @param parentIntent The parent Intent whose extras should be added to this Intent
     * @return An Intent that can be broadcast locally to indicate that downloading has been cancelled
     */
    private static Intent cancelledIntent(String fromUri, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied from the Intent itself, since a cancel may come with no extras at all.
        if (parentIntent != null) {
            intent.putExtras(parentIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    // IntentService overrides
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running transfer see the cancellation at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has dealt with a cancel already.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, and a missing timestamp reads as 0.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancellation reported during the download wins over the downloaded broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (file != null) {
            broadcastManager.sendBroadcast(downloadedIntent(fromUri, file.getAbsolutePath(), intent));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side means unknown and always matches. Otherwise a
                // cancel stamped before the running download started is ignored; for example, the
                // running one is 1000 and the cancel is 900.
                boolean doCancel =
                        (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp);
                // A null cancel URL cancels whatever is running. Otherwise it must be non-empty
                // and equal the current URI.
                if (cancelUrl == null
                        || (cancelUrl.length() > 0 && cancelUrl.equals(fromUri) && doCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }

        }
        // Every intent, cancel included, is still handed on to the superclass, so the service
        // stops once the last one is handled; onHandleIntent skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    // IPC-related

    private static final String EXTRA_TIMESTAMP = "com.midanor.ce.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.midanor.ce.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.midanor.ce.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.midanor.ce.extra.OVERWRITE";

    private static final String ACTION_CANCEL = "com.midanor.ce.FileDownloader.action.CANCEL";
}
