/*
 * Fetches a stream server's listener page on the AsyncTask worker thread, parses its
 * comma-separated figures into a TrackInfo, and reports on the main thread. doInBackground stores
 * the stream uri and an error code in fields that onPostExecute reads afterwards, so each instance
 * serves a single execution. readPage caps and decodes the body, and parse pulls the figures out
 * of it. Any failure leaves errorCode non-zero and the result null, which onPostExecute turns into
 * an error call followed by the empty TrackInfo.
 */
package com.midanor.ce;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's listener figures from the {@code 7.html} page of its server (the stream's
 * scheme, host and port) in the background. The page's body is one line, "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title". On the main
 * thread the listener gets the figures, or, when the page can't be had or read, the error first
 * and then {@link TrackInfo#empty()}.
 */
final class StreamInfoLoader extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    /** The server answered, but not with a listener page. */
    static final int ERROR_NOT_LISTENER_PAGE = -1;
    /** The server could not be reached or stopped answering. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered the page's request with an HTTP error. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Applies both to connecting and to each read, so a silent server fails the task after about
     * ten seconds with ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** A listener page is a few hundred characters; a server may send its audio instead. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final TrackListener listener;
    private String uri;
    /**
     * Stays 0 on success; every ERROR_ code is negative, so 0 means no error.
     */
    private int errorCode;

    StreamInfoLoader(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends its stream, not the page, to a client that isn't a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 is reported as an HTTP error, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            TrackInfo info = parse(readPage(connection));
            if (info == null) {
                errorCode = ERROR_NOT_LISTENER_PAGE;
            }
            return info;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            // Null when the URL could not be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (errorCode != 0) {
            listener.onTrackInfoError(uri, errorCode);
        }
        listener.onTrackInfoLoaded(trackInfo != null ? trackInfo : TrackInfo.empty());
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        // UTF-8 unless the Content-Type names a charset: "text/html; charset=ISO-8859-1" gives
        // "ISO-8859-1", with any quotes removed.
        String charset = "UTF-8";
        String contentType = connection.getContentType();
        if (contentType != null) {
            int at = contentType.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) {
                charset = contentType.substring(at + 8).replace("\"", "").trim();
            }
        }
        StringBuilder page = new StringBuilder();
        try (InputStream in = connection.getInputStream();
             Reader reader = new InputStreamReader(in, charset)) {
            char[] buffer = new char[1024];
            int count;
            // The cap is checked before each read, so the page can pass MAX_PAGE_CHARS by at most
            // one 1024-char buffer. This stops a server sending audio from being read without end.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }

    /** The figures of a listener page, or null when the page isn't one. */
    private static TrackInfo parse(String page) {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        // Tags are searched in a lowercased copy so "<BODY" and "<body" both match, while the text
        // is cut from the original page to keep the title's case.
        int start = lower.indexOf("<body");
        if (start >= 0) {
            // Moves past the '>' that ends the opening tag and its attributes.
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            // A missing closing tag takes the rest of the page. Without a body tag, the whole page
            // is parsed.
            body = page.substring(start, end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps commas inside the song title in the last field:
        // "12,1,40,100,30,128,A, B" gives six numbers and the title "A, B".
        String[] fields = body.trim().split(",", 7);
        // The six numbers are required; the title is optional.
        if (fields.length < 6) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Html.fromHtml decodes entities such as &amp; in the title.
        String title = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
        // The page order is current, status, peak, max, unique, bitrate, which is also the order
        // the stream constructor takes.
        return new TrackInfo(figures[0], figures[1], figures[2], figures[3], figures[4],
                figures[5], title);
    }
}
