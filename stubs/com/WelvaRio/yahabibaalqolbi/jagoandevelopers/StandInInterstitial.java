// Stand-in interstitial on the stand-in ad network (standin.ads.AdNetwork), which never fills.
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.Activity;

import standin.ads.AdNetwork;

public class StandInInterstitial extends InterstitialHelperBase
{
    private final int adState;
    private boolean loaded;

    public StandInInterstitial(int adState)
    {
        this.adState = adState;
    }

    @Override
    protected int getActionTiming()
    {
        return adState;
    }

    @Override
    protected boolean canShowAd(Activity activity)
    {
        return adsEnabled && activity != null && !activity.isFinishing();
    }

    @Override
    protected boolean isAdLoaded()
    {
        return loaded;
    }

    @Override
    protected boolean tryShowAd(Activity activity)
    {
        if (!canShowAd(activity) || !isAdLoaded())
        {
            return false;
        }
        loaded = false;
        return true;
    }

    @Override
    protected void loadAd()
    {
        AdNetwork.loadInterstitial(appContext, new AdNetwork.InterstitialListener()
        {
            @Override
            public void onAdLoaded()
            {
                loaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                onLoadFailed();
            }
        });
    }
}
