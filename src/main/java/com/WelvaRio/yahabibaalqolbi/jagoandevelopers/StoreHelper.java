/*
 * Picks which app store the build targets and opens links into it. The static fields store and
 * customStoreUrl are shared state read by isAmazon, isCustomStore and getCustomStoreLink. A caller
 * turns a "details?id=" sublink into a custom-store link through extractPackageName and
 * getCustomStoreLink. It then gives a market URI and a fallback link to openMarketLink, which
 * tries each in turn through startView.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens this app's page in the store the build is for.
 */
public final class StoreHelper
{
    /**
     * These are compared with equals against store, so any other value of store makes both
     * isAmazon and isCustomStore false.
     */
    public static final String GOOGLE_PLAY = "google";
    public static final String AMAZON = "amazon";
    public static final String CUSTOM = "custom";

    /** The store the build is for: GOOGLE_PLAY, AMAZON or CUSTOM. */
    static String store = GOOGLE_PLAY;
    /** The custom store's app link; the package name is appended to it. */
    static String customStoreUrl = "";

    private StoreHelper()
    {
    }

    public static boolean isAmazon()
    {
        return AMAZON.equals(store);
    }

    public static boolean isCustomStore()
    {
        return CUSTOM.equals(store);
    }

    /**
     * The package of a "details?id=…" link, or "" when it names none.
     */
    public static String extractPackageName(String link)
    {
        // For "details?id=com.a.b&hl=en", start is 8 and the '&' is at 18, so substring(11, 18)
        // gives "com.a.b". With no '&', the rest of the link is taken.
        int start = link.indexOf("id=");
        if (!link.startsWith("details?") || start < 0)
        {
            return "";
        }
        int end = link.indexOf('&', start);
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    /**
     * The custom store's link for the app that the sublink names, or null when there is none.
     */
    public static String getCustomStoreLink(Context context, String link)
    {
        String packageName = extractPackageName(link);
        // If either piece is empty there is no usable link, so null is returned instead of a bare
        // URL or a bare package name.
        if (customStoreUrl.length() == 0 || packageName.length() == 0)
        {
            return null;
        }
        return customStoreUrl + packageName;
    }

    /**
     * Opens the store's URI, or the fallback link when no app takes it; a toast when neither opens.
     */
    public static void openMarketLink(Context context, String marketUri, String fallbackLink)
    {
        // && short-circuits, so the fallback is tried only when the market URI finds no activity,
        // and the toast shows only when neither link opens.
        if (!startView(context, marketUri) && !startView(context, fallbackLink))
        {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets the view be started from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            // Only ActivityNotFoundException is turned into false, which tells openMarketLink to
            // try the next link.
            return false;
        }
    }
}
