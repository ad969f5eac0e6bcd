/*
 * Carries a service object inside a Binder; a client casts the binder it gets from onBind and
 * calls getService to reach that object.
 */
package com.daldetro.app;

import android.os.Binder;

/**
 * The Binder a service hands to the clients that bind it; they get the service itself from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
