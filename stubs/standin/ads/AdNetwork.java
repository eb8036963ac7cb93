// Stand-in for the ad network's SDK: it is not rebuilt here, and every request answers "no fill".
package standin.ads;

import android.content.Context;
import android.view.View;

public final class AdNetwork
{
    public static final int ERROR_NO_FILL = 3;

    public interface BannerListener
    {
        void onAdLoaded(View ad);

        void onAdFailedToLoad(int errorCode);
    }

    public interface InterstitialListener
    {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);
    }

    private AdNetwork()
    {
    }

    public static void loadBanner(Context context, BannerListener listener)
    {
        listener.onAdFailedToLoad(ERROR_NO_FILL);
    }

    public static void loadInterstitial(Context context, InterstitialListener listener)
    {
        listener.onAdFailedToLoad(ERROR_NO_FILL);
    }
}
