/*
 * Reads only the registry, never the file: a list not registered under FILENAME ends in ERROR
 * without touching the disk. Each broadcast carries FILENAME, so a receiver can match it to its
 * save request.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the list registered under FILENAME (AudioCacheService.getCacheMap) to its file off the
 * main thread, then reports SAVED or ERROR. It is started as a foreground service, and so is
 * AudioCacheUpdater, which writes lists too.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets AudioCacheUpdater reuse onStartCommand under its own worker-thread name.
     */
    AudioCacheSaver(final String name) {
        super(name);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for every command, before the intent is queued for the worker,
        // so the service is foreground for the whole write and each command reuses the same
        // notification id.
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String action = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(fileName));
                action = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheSaver.broadcast.SAVED";
            } catch (final IOException e) {
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
