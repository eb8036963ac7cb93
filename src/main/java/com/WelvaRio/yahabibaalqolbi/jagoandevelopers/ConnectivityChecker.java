/*
 * Reports whether the active network is connected, using the application context that init stores;
 * before init it answers false.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class ConnectivityChecker
{
    private static Context context;

    static void init(Context appContext)
    {
        context = appContext.getApplicationContext();
    }

    public static boolean isOnline()
    {
        if (context == null)
        {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
