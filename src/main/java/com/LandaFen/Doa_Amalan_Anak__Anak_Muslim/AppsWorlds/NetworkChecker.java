/*
 * Reports whether the active network is connected, through a static context that is null until
 * AudioCacheApplication.onCreate runs, so calling isAvailable earlier throws NullPointerException.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {

    /**
     * Handed over by AudioCacheApplication at start.
     */
    static Context context;

    public static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
