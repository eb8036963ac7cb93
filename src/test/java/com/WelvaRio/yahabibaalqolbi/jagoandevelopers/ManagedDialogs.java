/*
 * Registered as a Robolectric shadow for Activity, it routes showDialog and removeDialog straight
 * to the real Activity methods through a reflector. Dialog creation, preparation and removal
 * therefore follow the framework's own code for every activity under test.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity prepares a managed dialog only when it creates it, does not close
 * it on removeDialog, and neither saves nor restores it; this hands those calls back to Android.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
    /**
     * Robolectric injects the Activity being shadowed; the reflector calls need it as the
     * receiver.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Android.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
        reflector(Android.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Android
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
