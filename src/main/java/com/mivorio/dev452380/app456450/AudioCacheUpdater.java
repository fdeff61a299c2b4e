/*
 * An IntentService that updates one entry in a cache file other than the loaded one. It takes the
 * registered map or loads the file, marks the key downloaded at the given path, saves the file,
 * and broadcasts the result with the request's extras.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): the registered map of that file, else
 * the file itself, gets the entry DOWNLOADED at PATH and is saved. Broadcasts
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground with the same notification as AudioCacheSaver for as long as the
        // service lives.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.KEY");
        String action = "com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException ex) {
                    // A missing file is not an error: a fresh map with the default size is made
                    // and saved, so the file then exists holding just this entry.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The three setters each call update() separately, so a registered map's
            // statusListener may be told up to three times.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev452380.app456450.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            action = "com.mivorio.dev452380.app456450.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied onto the broadcast, AUDIO_CACHE_FILENAME included.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
