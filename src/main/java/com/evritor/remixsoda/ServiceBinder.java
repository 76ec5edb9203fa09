/*
 * A local client casts the IBinder it receives to this class and calls getService, as the test's
 * bind does.
 */
package com.evritor.remixsoda;

import android.os.Binder;

/**
 * The binder a service returns from onBind, so a client in the same process gets the service.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
