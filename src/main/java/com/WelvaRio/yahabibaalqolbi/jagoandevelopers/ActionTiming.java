/*
 * Holds the int codes for when an interstitial's pending action runs; the class only carries these
 * constants.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getActionTiming() answers.
 */
public final class ActionTiming
{
    /** Before the ad is tried. */
    public static final int RUN_IMMEDIATELY = 0;
    /** Once the ad is showing. */
    public static final int RUN_AFTER_SHOW = 1;
    /** When the ad fails to load. */
    public static final int RUN_ON_LOAD_FAILURE = 2;
    /** When the ad fails to load or to show. */
    public static final int RUN_ON_FAILURE = 3;

    /**
     * Private so the class is never instantiated and only its constants are used.
     */
    private ActionTiming()
    {
    }
}
