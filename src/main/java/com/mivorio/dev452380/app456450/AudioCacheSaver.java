/*
 * An IntentService that saves a registered cache map to its file on its worker thread, staying in
 * the foreground while it lives, and reports the result by local broadcast. AudioCacheUpdater
 * reuses save and startForeground.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under extra FILENAME (AudioCacheService.registerCache) to that
 * file in the app's files folder. Broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED when no
 * map is registered, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calling it in onCreate puts the service in the foreground once, before any intent is
        // handled.
        startForeground(this);
    }

    /** Started with startForegroundService, so it must go to the foreground (AudioCacheService makes the channel). */
    static void startForeground(Service service) {
        // The notification uses the "audio_cache" channel and shows the app name with a save icon;
        // AudioCacheUpdater shares its id, R.id.audio_cache_file_notification.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev452380.app456450.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.SAVED";
        if (map == null) {
            action = "com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            try {
                save(this, filename, map);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                action = "com.mivorio.dev452380.app456450.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // The broadcast is sent after success, cancellation or IOException alike.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev452380.app456450.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name in the app's files folder rather
        // than appending, and try-with-resources closes it even if write() throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
