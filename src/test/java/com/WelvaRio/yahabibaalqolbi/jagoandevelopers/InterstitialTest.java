/*
 * Checks how InterstitialHelperBase runs a caller's action around an interstitial ad for each
 * ActionTiming value, both when no ad is loaded and when one is. It also checks how the static
 * state receiver and the paused-item fields work with the playback screens. Tests share one plain
 * Activity and an ordered log, so each assertion checks which entries were added and in what
 * order. The static currentItem and the registered receiver outlive a test instance, so the @After
 * method resets them before the next test runs.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest
{
    /**
     * Records "action" and "ad" in call order. Each test or loop pass clears it before comparing,
     * so entries from an earlier pass never reach a later assertion.
     */
    private final List<String> log = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void noReceiver()
    {
        // Registration and currentItem are static and survive the test instance. Clearing both
        // here keeps one test's receiver or stored item from being seen by the next.
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void withoutAnAdEachTimingRunsTheActionOnce()
    {
        // Walks every timing constant from RUN_IMMEDIATELY up to RUN_ON_FAILURE. This relies on
        // those constants being consecutive ints, with RUN_IMMEDIATELY lowest and RUN_ON_FAILURE
        // highest.
        for (int timing = ActionTiming.RUN_IMMEDIATELY; timing <= ActionTiming.RUN_ON_FAILURE; timing++)
        {
            log.clear();
            StandInInterstitial interstitial = new StandInInterstitial(timing);
            // With no ad loaded, show returns false. The action may run now or when loadAd finds
            // no ad, but across both calls it must run exactly once.
            assertFalse(interstitial.show(activity, () -> log.add("action")));
            interstitial.loadAd();
            assertEquals(List.of("action"), log);
        }
    }

    @Test
    public void aShownAdRunsTheActionAsItsTimingSays()
    {
        // RUN_IMMEDIATELY runs the action before tryShowAd logs "ad", giving action then ad. The
        // RUN_AFTER_SHOW case below must give the reverse.
        assertTrue(filled(ActionTiming.RUN_IMMEDIATELY).show(activity, () -> log.add("action")));
        assertEquals(List.of("action", "ad"), log);
        log.clear();
        filled(ActionTiming.RUN_AFTER_SHOW).show(activity, () -> log.add("action"));
        assertEquals(List.of("ad", "action"), log);
        // A show failure runs only RUN_ON_FAILURE's action; RUN_ON_LOAD_FAILURE's waits for a load failure.
        for (int timing : new int[] {ActionTiming.RUN_ON_LOAD_FAILURE, ActionTiming.RUN_ON_FAILURE})
        {
            log.clear();
            InterstitialHelperBase interstitial = filled(timing);
            interstitial.show(activity, () -> log.add("action"));
            interstitial.onShowFailed();
            assertEquals(timing == ActionTiming.RUN_ON_FAILURE ? List.of("ad", "action") : List.of("ad"), log);
            // After the load failure, both timings must have run their action exactly once in
            // total. RUN_ON_FAILURE, which already ran on the show failure, does not run it again.
            interstitial.onLoadFailed();
            assertEquals(List.of("ad", "action"), log);
        }
    }

    @Test
    public void pausingPlaybackOnTheScreenStoresThePlayingItem()
    {
        // Pressing pause on Audio291503 while awaitingPausedItem is set must hand the playing item
        // to InterstitialHelperBase through the registered receiver, and must clear the flag.
        AndroidHost host = new AndroidHost();
        Audio291503 screen = Robolectric.buildActivity(Audio291503.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        InterstitialHelperBase.registerStateReceiver(screen);
        InterstitialHelperBase.awaitingPausedItem = true;
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows are bound after setup, so row 1 can only be clicked once at least two children are
        // laid out.
        waitFor(host, () -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        waitFor(host, host.service(AudioService.class)::isPlaying);
        screen.findViewById(R.id.pause).performClick();
        waitFor(host, () -> InterstitialHelperBase.currentItem != null);
        // Row 1 of Audio291503's list is Sholawat, so the stored item must be the track that was
        // playing when pause was pressed.
        assertEquals("Sholawat", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingPausedItem);
    }

    @Test
    public void closingTheScreenUnregistersTheReceiver()
    {
        ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
        InterstitialHelperBase.registerStateReceiver(screen.get());
        // Pressing Home and then pausing and stopping the screen must leave the application with
        // no registered receivers.
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        screen.pause().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    /** The stand-in interstitial as if its network had filled. */
    private InterstitialHelperBase filled(int timing)
    {
        // Only the load and show checks are overridden. show therefore takes the loaded-ad path,
        // and "ad" is logged just before the parent's tryShowAd runs, which shows where the action
        // falls relative to the ad.
        return new StandInInterstitial(timing)
        {
            @Override
            protected boolean isAdLoaded()
            {
                return true;
            }

            @Override
            protected boolean tryShowAd(Activity activity)
            {
                log.add("ad");
                return super.tryShowAd(activity);
            }
        };
    }

    /**
     * Fails the test when host.waitFor gives up before the condition holds, rather than letting it
     * carry on from a wrong state.
     */
    private static void waitFor(AndroidHost host, java.util.function.BooleanSupplier condition)
    {
        assertTrue(host.waitFor(condition));
    }
}
