/*
 * An IntentService that loads a saved cache map on its worker thread, hands it to
 * AudioCacheService under the file name, then reports the outcome by local broadcast.
 * AudioCacheUpdater also calls load directly.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's files folder and registers the map
 * under that name (AudioCacheService.registerCache) before it broadcasts
 * AudioCacheLoader.broadcast.LOADED. A missing file gives FILE_NOT_FOUND, a bad one ERROR. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
        String action = "com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map is registered only when loading fully succeeds; on either exception nothing
            // is registered and only the broadcast action changes.
            AudioCacheService.registerCache(filename, load(this, filename));
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is reported apart from a read error.
            action = "com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException ex) {
            ex.printStackTrace();
            action = "com.mivorio.dev452380.app456450.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
        // MERGE_AND_DELETE defaults to false when the request lacks it.
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev452380.app456450.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map starts empty with the default size limit and no delete listener; entries past
        // that limit are evicted as read() adds them, oldest first.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // try-with-resources closes the stream even when read() throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }
}
