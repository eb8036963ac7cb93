/*
 * Static ad hooks for the screens: loadBanner fills a screen's ad area when the network answers,
 * and onActivityStopped drops the interstitial's state receiver once a screen is finishing; reset
 * and onInterstitialDone do nothing.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import standin.ads.AdNetwork;

/**
 * The screens' ads: a banner in each screen's ad area, and the interstitial's progress.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Asks the ad network for a banner; the ad area is shown only when one is filled.
     */
    public static void loadBanner(Activity activity, final ViewGroup layout)
    {
        // A screen without an ad area sends no banner request at all.
        if (layout == null)
        {
            return;
        }
        // Hidden before the request, so no empty area shows while waiting or after a failure.
        layout.setVisibility(View.GONE);
        AdNetwork.loadBanner(activity, new AdNetwork.BannerListener()
        {
            @Override
            public void onAdLoaded(View ad)
            {
                // Earlier banners are cleared, so a second load replaces the ad rather than
                // stacking a new one next to it.
                layout.removeAllViews();
                layout.addView(ad);
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                layout.setVisibility(View.GONE);
            }
        });
    }

    /** Starts a new round of ads; the stand-in network keeps no state between rounds. */
    public static void reset()
    {
    }

    /** The state receiver registered for the interstitial goes with a finishing screen. */
    public static void onActivityStopped(Activity activity)
    {
        // Only a finishing screen unregisters; a screen that is merely stopped keeps the receiver
        // registered.
        if (activity.isFinishing())
        {
            InterstitialHelperBase.unregisterStateReceiver(activity);
        }
    }

    /** An interstitial and its pending action are over; nothing waits on that here. */
    public static void onInterstitialDone()
    {
    }
}
