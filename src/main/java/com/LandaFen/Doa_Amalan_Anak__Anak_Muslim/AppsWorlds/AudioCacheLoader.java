/*
 * Runs on the IntentService worker thread, one intent at a time, and never changes the current
 * list itself: it only builds a new AudioCacheMap and registers it, leaving the receiver of the
 * broadcast to switch to it or merge it. The answer always carries FILENAME, so a receiver can
 * tell which list it concerns.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the list file FILENAME off the main thread into a new map, registers it under that name
 * (AudioCacheService.putCacheMap) and reports LOADED; a list marked not found or without a file
 * gives FILE_NOT_FOUND, one it cannot read ERROR. MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        String action = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.LOADED";
        // The preference mark is checked before the disk, so a list marked not found is never read
        // even when its file exists.
        if (AudioCacheService.isMarkedNotFound(this, fileName) || !file.exists()) {
            action = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            // No delete listener is given, so files this map evicts while reading are deleted
            // without any report.
            final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cacheMap.read(file);
                AudioCacheService.putCacheMap(fileName, cacheMap);
            } catch (final IOException | RuntimeException e) {
                action = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.FILENAME", fileName);
        result.putExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
