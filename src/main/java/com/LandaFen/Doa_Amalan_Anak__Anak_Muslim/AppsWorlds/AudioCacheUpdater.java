/*
 * A registered list is changed in place, so holders of that map see the item at once and its
 * status listener fires; otherwise a fresh map is read, changed and written back without being
 * registered, so only the file keeps the change.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as enabled and DOWNLOADED at PATH in the list AUDIO_CACHE_FILENAME,
 * taken from the registry or its file, and writes that file off the main thread. SAVED carries all
 * the extras it was given; ERROR too. It goes foreground as AudioCacheSaver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.KEY");
        final File file = getFileStreamPath(fileName);
        String action = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A missing file just starts an empty list, so the first download recorded for a
                // new list creates its file.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            // setPath runs first and creates the item when it is new, which may evict the least
            // recently used item.
            cacheMap.setPath(key, intent.getStringExtra("com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.PATH"));
            cacheMap.setEnabled(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(file);
        } catch (final IOException | RuntimeException e) {
            action = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
