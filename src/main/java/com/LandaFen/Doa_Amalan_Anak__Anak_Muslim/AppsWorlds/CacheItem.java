/*
 * Plain mutable fields with package access, set through AudioCacheMap and written by it one line
 * per item in a list file.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

/**
 * One entry of an AudioCacheMap: where the audio of a source URI is kept and how far it got.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The local file, empty until one is allocated.
     */
    String path = "";
    boolean enabled;
    Status status = Status.READY;
    int progress;
    /**
     * The day that setStatusAt gave with the status.
     */
    int days;

    /**
     * Each call gives a new object, so a caller may change it without affecting anyone else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
