/*
 * Downloads one HTTP or HTTPS URL into a file: it connects with timeouts, rejects non-2xx answers
 * and listed content types, streams the body into a ".part" sibling while reporting progress to an
 * optional listener that may stop it, then renames the part file over the target. The outer
 * finally removes the part file and disconnects on every path.
 */
package com.midanor.ce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL (HTTP or HTTPS) to a file. The data go to a ".part" file next to the target,
 * which is renamed to the target only when the whole body has arrived, so a failed or stopped
 * download leaves no partial file at the target path.
 */
public final class FileTransfer {

    private static final int BUFFER_SIZE = 16 * 1024;

    /** Hears how a download goes and may stop it. */
    public interface DownloadListener {
        /** The length the server announced, or 0 when it is unknown. */
        void setTotalBytes(long totalBytes);

        /** How many bytes to read between two calls of onProgress. */
        int getUpdateThreshold();

        /** Reports the bytes read so far; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    /**
     * Downloads fromUri to toFile, sending acceptHeader as the Accept header when it is given.
     * Throws an IOException for a response other than 2xx, for a Content-Type listed in
     * unacceptableMimeTypes, and for any failure of the connection or the file. A download the
     * listener stops leaves nothing behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        URLConnection urlConnection = new URL(fromUri).openConnection();
        // Other URL schemes (file:, for example) open a non-HTTP connection and are refused.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // Connect timeout 15 s and read timeout 30 s; exceeding either throws an IOException out
        // of this method.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partFile = new File(toFile.getPath() + ".part");
        try {
            // getResponseCode performs the request; from here on every exit runs the finally,
            // which deletes the part file.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = baseMimeType(connection.getContentType());
            if (unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // Matching ignores case and surrounding spaces on both sides, and parameters
                    // such as charset are cut off first by baseMimeType.
                    if (unacceptable != null && unacceptable.trim().equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength returns -1 when the length is unknown (and cannot express sizes
            // beyond int), so such cases report 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            File parent = partFile.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; a missing directory then fails in
                // FileOutputStream with an IOException.
                parent.mkdirs();
            }
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long progressBytes = 0;
                long reportedBytes = 0;
                // Without a listener the threshold is never reached.
                int threshold = (listener != null) ? listener.getUpdateThreshold() : Integer.MAX_VALUE;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Example: threshold 65,536 with full 16 KiB reads reports at 65,536, 131,072
                    // and so on; reads may return less, so a report comes at the first total at
                    // least threshold bytes past the previous one.
                    if (listener != null && progressBytes - reportedBytes >= threshold) {
                        reportedBytes = progressBytes;
                        stopped = listener.onProgress(progressBytes);
                    }
                }
                // The end is always reported, unless the last read was reported already.
                if (!stopped && listener != null && progressBytes != reportedBytes) {
                    stopped = listener.onProgress(progressBytes);
                }
            } finally {
                // The output is closed before the rename below.
                out.close();
                in.close();
            }
            if (stopped) {
                // A stop leaves no file at the target; the finally deletes the part file.
                return;
            }
            // renameTo does not replace an existing target on all platforms, so an old target is
            // deleted first.
            if (toFile.exists() && !toFile.delete()) {
                throw new IOException("Unable to replace " + toFile);
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            // After a successful rename the part file no longer exists and this delete changes
            // nothing; on any failure or stop it removes the partial data.
            partFile.delete();
            connection.disconnect();
        }
    }

    /** "text/html; charset=UTF-8" gives "text/html"; null gives "". */
    private static String baseMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int index = contentType.indexOf(';');
        // Everything before the first ';' is kept, then trimmed and lowercased with Locale.US so
        // the result does not depend on the device language.
        String mimeType = (index >= 0) ? contentType.substring(0, index) : contentType;
        return mimeType.trim().toLowerCase(Locale.US);
    }
}
