/*
 * The service object itself is returned, so this only serves a binding in the same process; S is
 * the service's own type.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.os.Binder;

/**
 * Hands the bound service itself to a caller in the same process.
 */
public class ServiceBinder<S> extends Binder {

    private final S service;

    public ServiceBinder(final S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
