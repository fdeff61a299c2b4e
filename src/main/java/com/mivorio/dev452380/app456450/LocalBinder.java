/*
 * Lets a bound client in the same process reach the service object itself.
 */
package com.mivorio.dev452380.app456450;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so get() may give
 * null once the service is gone.
 */
public class LocalBinder<S> extends Binder {
    /**
     * Read with get(); the reference does not keep the service alive.
     */
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
