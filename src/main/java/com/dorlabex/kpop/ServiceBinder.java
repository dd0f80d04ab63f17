package com.dorlabex.kpop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns; clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The reference is weak, so a client holding the binder does not keep the service alive. get()
     * may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
