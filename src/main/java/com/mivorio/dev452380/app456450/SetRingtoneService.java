/*
 * Handles one request per intent on the IntentService worker, so requests run one after another
 * off the main thread. onHandleIntent opens the track with openTrack and streams it into the media
 * store entry that copyTrack creates. It then points the system default at that entry and closes
 * the input. Any IO or runtime failure ends in the ERROR broadcast, and neither broadcast carries
 * extras.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the default ringtone, notification or alarm sound: copies it (an asset
 * from the playlist's folder, the download cache's copy, or the remote file over HTTP) into the
 * public folder of that type, registers the copy with the media store and makes it the default of
 * its type. Broadcasts RINGTONE_SET or ERROR through the LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev452380.app456450.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so every path that does not reach the end of the try reports a failure.
        String result = ERROR;
        try (InputStream in = openTrack(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(in, item, type));
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Registers the track with the media store as a sound of the given type, in that type's
     * public folder, and writes it there. Returns its media store uri.
     */
    private Uri copyTrack(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("No file name in " + item.uri);
        }
        String directory = getDirectoryName(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // Guessed from the name's extension; it may be null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Only the flag that matches the type is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store names and places the file itself.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File parent = Environment.getExternalStoragePublicDirectory(directory);
            parent.mkdirs();
            // The file goes straight into the public folder under its own name, and writing it
            // replaces any earlier file of that name.
            file = new File(parent, name);
            // An earlier copy of the same file is registered anew.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()});
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        // insert() makes the row before any bytes exist. The copy below then fills either the file
        // on older versions or the store's own file, found through the uri.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("The media store refused " + name);
        }
        // file is null only on Q and later, where the content is written through the resolver.
        try (OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes the row again, so no store entry points at a partly written sound.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are opened as folder/uri, or as uri alone when there is no folder.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A copy the screens' download cache holds is used instead of fetching the file again.
        String cachedPath = AudioService.getCachedFilePath(item.uri);
        // A null path is taken as no cached copy, and the file is then fetched.
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int status = connection.getResponseCode();
        // Any status other than 200 fails, and the connection is closed first.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        // The caller closes this stream after copying.
        return connection.getInputStream();
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // TYPE_RINGTONE and any unknown type share the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
