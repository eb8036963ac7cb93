package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base interstitial class that shows an interstitial ad at natural breaks and runs a pending
 * action around it.
 */

public abstract class InterstitialHelperBase {
    static Context appContext;
    // broadcast receiver
    private static AudioServiceReceiver stateReceiver;
    static AudioItem currentItem;
    static boolean awaitingPausedItem;
    static boolean awaitingPlayback;
    boolean adsEnabled = true;
    /**
     * The Runnable that is run before, after or instead of the ad
     */
    private Runnable pendingAction;


    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // remember the current item once playback has been paused
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.example.musicplayer.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.example.musicplayer.extra.STATE");
                    // A missing or unknown state extra would make valueOf throw; only this app's
                    // service, which always sends one, reaches the receiver.
                    final AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            // Only the first pause after awaitingPausedItem is set is captured;
                            // clearing the flag keeps later pauses from overwriting currentItem.
                            if (awaitingPausedItem) {
                                currentItem = intent.getParcelableExtra("com.example.musicplayer.extra.CURRENT_ITEM");
                                awaitingPausedItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    static void registerStateReceiver(Context context) {
        // At most one receiver is registered; a second call keeps the existing one and ignores the
        // new context.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            // Not exported from Android 13, so no other app's state broadcast reaches it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the state receiver; a failure because it was not registered is only printed.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next register call creates and
            // registers a fresh receiver.
            stateReceiver = null;
        }
    }

    /**
     * Run the pending action once and clear it
     */
    private void runPendingAction() {
        // Clearing after the run means a second call within the same show() does nothing.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getActionTiming();

    protected void onAdDismissed() {
    }

    protected final void onLoadFailed() {
        // On load failure the action runs only for RUN_ON_LOAD_FAILURE or RUN_ON_FAILURE; AdHelper
        // is told the interstitial is done either way.
        if (getActionTiming() == ActionTiming.RUN_ON_LOAD_FAILURE || getActionTiming() == ActionTiming.RUN_ON_FAILURE) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    protected final void onShowFailed() {
        // A show failure runs the action only for RUN_ON_FAILURE.
        if (getActionTiming() == ActionTiming.RUN_ON_FAILURE) {
            runPendingAction();
        }
        AdHelper.onInterstitialDone();
    }

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isAdLoaded();

    /**
     * Tries to show the ad and runs the given action as getActionTiming() asks for
     */
    public final boolean show(Activity activity, Runnable action) {
        // Run the action independent of whether the ad is actually shown
        pendingAction = action;
        // With RUN_IMMEDIATELY the action runs before the ad is tried, so the call after tryShowAd
        // finds nothing pending.
        if (getActionTiming() == ActionTiming.RUN_IMMEDIATELY) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        boolean showingAd = tryShowAd(activity);

        // Without an ad the action runs now whatever the timing; with an ad showing only
        // RUN_AFTER_SHOW runs it here, other timings leave it for the failure callbacks.
        if (!showingAd || getActionTiming() == ActionTiming.RUN_AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        return showingAd;
    }

    protected abstract boolean tryShowAd(Activity activity);

    protected abstract void loadAd();
}
