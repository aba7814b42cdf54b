/*
 * Handles each request on the IntentService worker thread, one at a time and in order.
 * onHandleIntent reads the item, audio folder and ringtone type from the intent. setAsSound picks
 * the public directory and media store flag for the type, has copyToSharedStorage place the file
 * there, then writes the media store row and sets the RingtoneManager default. An IOException or
 * SecurityException, a type outside the three, or a refused insert all end in an ERROR broadcast;
 * only a fully set sound sends RINGTONE_SET.
 */
package com.midanor.ce;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The track, an asset under
 * the playlist's audio folder or a remote file, is copied into the shared folder for that kind of
 * sound, added to the media store so the system lists it, and made the default of its type.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.midanor.ce.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.midanor.ce.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.midanor.ce.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions of the outcome broadcasts; LocalBroadcastManager delivers them only to receivers in
     * this process.
     */
    private static final String ACTION_RINGTONE_SET = "com.midanor.ce.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.midanor.ce.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts false, so an exception thrown before setAsSound returns still reports ERROR.
        boolean set = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // -1 when the extra is absent. It matches none of the RingtoneManager types, so
            // setAsSound returns false.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            set = setAsSound(item, audioFolder, type);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // Sent after every request, success or not, so a waiting screen always hears an outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Copies the item, registers the copy and makes it the default sound of the type. Returns
     * false, leaving the defaults as they were, when the type is none of the three or the media
     * store takes no entry.
     */
    private boolean setAsSound(AudioItem item, String audioFolder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                // Checked before anything is copied, so an unknown type leaves nothing written to
                // storage.
                return false;
        }

        File file = copyToSharedStorage(item, audioFolder, directory);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For "song.MP3", lastIndexOf finds the dot and gives "MP3", lowercased to "mp3" for
        // MimeTypeMap. With no dot, lastIndexOf is -1 and the whole name is used.
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        // All four flags are written, with only the chosen one true, so a file registered as an
        // alarm is not also offered among ringtones, notifications or music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(flag, true);

        // One row a file: a row left by an earlier run for the same path goes first.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // insert returns null when the provider adds no row. That counts as failure before the
        // default is touched.
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            return false;
        }
        // A SecurityException here, as when changing the system setting is not allowed, propagates
        // to the catch in onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Copies an asset (relative to audioFolder when one is given, as the screens read it) or
     * downloads a remote file into the shared folder of the directory type. The copy is written
     * beside the target and renamed at the end, so a failed copy leaves an earlier file of that
     * name whole.
     */
    private File copyToSharedStorage(AudioItem item, String audioFolder, String directory)
            throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        if (!item.isAsset()) {
            // Remote files are downloaded directly to the name URLUtil guesses from the uri.
            File file = new File(folder, URLUtil.guessFileName(item.uri, null, null));
            FileTransfer.download(item.uri, file, null, null, null);
            return file;
        }
        String path = item.uri;
        // An empty folder counts as none, so the asset path doesn't get a leading slash.
        if (audioFolder != null && !"".equals(audioFolder)) {
            path = audioFolder + "/" + path;
        }
        // The copy is named after the asset's own file name: an item "tones/a.ogg" with folder
        // "audio" is read from "audio/tones/a.ogg" and written as "a.ogg".
        String fileName = new File(item.uri).getName();
        // Opened before the try whose finally closes it, so a failed open throws with nothing yet
        // to clean up.
        InputStream in = getAssets().open(path);
        File file = new File(folder, fileName);
        File partFile = new File(folder, fileName + ".part");
        boolean copied = false;
        try {
            // The result of mkdirs is ignored; a folder that can't be made shows up as the
            // FileOutputStream failing.
            folder.mkdirs();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed before the rename, so every byte has reached the part file first.
                out.close();
            }
            // renameTo returns false rather than throwing. The flag then makes the finally delete
            // the part file, and the check below turns the false result into an IOException.
            copied = partFile.renameTo(file);
        } finally {
            in.close();
            // This also runs when reading or writing threw, which removes the partial copy.
            if (!copied) {
                partFile.delete();
            }
        }
        if (!copied) {
            throw new IOException("Unable to write " + file);
        }
        return file;
    }
}
