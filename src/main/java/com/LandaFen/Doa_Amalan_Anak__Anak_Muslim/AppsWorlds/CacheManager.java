/*
 * The tests pin the contract down: requestDownload returns false without a network and then starts
 * nothing, delete returns true once the request is taken even if the file then fails to go, and
 * every status set reaches the listener and a STATUS_CHANGE broadcast.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.app.PendingIntent;

/**
 * The item methods of AudioCacheService that a bound caller reaches through its ServiceBinder.
 */
public interface CacheManager {

    /**
     * Told of every status set on an item of the current list.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    boolean requestDownload(String fromUri);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCachePath();

    void setItemEnabled(String key, boolean enable);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemStatusAt(String key, int days, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setStatusListener(StatusListener listener);
}
