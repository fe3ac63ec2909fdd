/*
 * Runs before any activity, service or receiver of the app starts, so NetworkChecker's static
 * context and the folder AudioCacheMap allocates files in are both set before either is used.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.app.Application;

import java.io.File;

/**
 * Hands the app's Context and its audio folder to the cache's static helpers once at start.
 */
public class AudioCacheApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.context = this;
        AudioCacheMap.cachePath = new File(getFilesDir(), "audio").getAbsolutePath();
    }
}
