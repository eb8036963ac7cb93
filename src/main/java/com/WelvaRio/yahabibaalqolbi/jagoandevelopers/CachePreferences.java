/*
 * Reads two switches from the app's default shared preferences through a static application
 * context that init stores.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The cache settings in the default preferences. Both are on unless a preference turns them off.
 */
public final class CachePreferences
{
    /**
     * Until init has run, getBoolean answers true without touching preferences.
     */
    private static Context context;

    static void init(Context appContext)
    {
        context = appContext.getApplicationContext();
    }

    // keep downloaded files marked as cached
    public static boolean isCacheEnabled()
    {
        return getBoolean("CACHE_ENABLED");
    }

    // download the items queued for download
    public static boolean isAutoDownloadEnabled()
    {
        return getBoolean("AUTO_DOWNLOAD");
    }

    private static boolean getBoolean(String key)
    {
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }
}
