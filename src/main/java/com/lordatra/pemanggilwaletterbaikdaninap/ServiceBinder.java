/*
 * Wraps a service in a Binder that holds it only weakly, so a client calling
 * serviceReference.get() must handle null once the service has been collected.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. A bound client reaches the service through
 * serviceReference; the weak reference keeps the binder from holding a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
