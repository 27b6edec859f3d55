package com.prisalix;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service of this process; it holds the service weakly.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * Callers must check get() for null: the service can be collected while the binder is held.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
