/*
 * A Binder that gives a bound client its service through a weak reference, so get() returns null
 * once the service has been collected.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound in the same process; serviceRef gives the service without keeping
 * it alive.
 */
public class LocalServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
