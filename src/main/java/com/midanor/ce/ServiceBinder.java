/*
 * Wraps a service in a Binder so that a client in the same process can reach it through
 * serviceReference.get(), which returns null once the service has been collected.
 */
package com.midanor.ce;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it bound to. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
