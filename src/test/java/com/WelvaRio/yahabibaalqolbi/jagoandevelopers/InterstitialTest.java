package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest
{
    private static final int[] TIMINGS = {ActionTiming.RUN_IMMEDIATELY, ActionTiming.RUN_AFTER_SHOW,
            ActionTiming.RUN_ON_LOAD_FAILURE, ActionTiming.RUN_ON_FAILURE};
    private final List<String> log = new ArrayList<>();

    @After
    public void clearReceiver()
    {
        InterstitialHelperBase.unregisterStateReceiver(Robolectric.buildActivity(Activity.class).get());
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingPausedItem = false;
    }

    @Test
    public void withoutAnAdEachTimingRunsTheActionOnce()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int timing : TIMINGS)
        {
            log.clear();
            StandInInterstitial interstitial = new StandInInterstitial(timing);
            assertFalse(interstitial.show(activity, () -> log.add("action")));
            interstitial.loadAd();
            assertEquals("timing " + timing, List.of("action"), log);
        }
    }

    @Test
    public void aShownAdRunsTheActionAsItsTimingSays()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(List.of("action", "ad"), showFilled(activity, ActionTiming.RUN_IMMEDIATELY));
        assertEquals(List.of("ad", "action"), showFilled(activity, ActionTiming.RUN_AFTER_SHOW));
        // A show failure runs only RUN_ON_FAILURE; RUN_ON_LOAD_FAILURE waits for a load failure.
        for (int timing : new int[] {ActionTiming.RUN_ON_LOAD_FAILURE, ActionTiming.RUN_ON_FAILURE})
        {
            log.clear();
            InterstitialHelperBase interstitial = filled(timing);
            interstitial.show(activity, () -> log.add("action"));
            assertEquals(List.of("ad"), log);
            interstitial.onShowFailed();
            assertEquals(timing == ActionTiming.RUN_ON_FAILURE ? List.of("ad", "action") : List.of("ad"), log);
            interstitial.onLoadFailed();
            assertEquals(List.of("ad", "action"), log);
        }
    }

    @Test
    public void pausingPlaybackOnTheScreenStoresThePlayingItem()
    {
        AndroidHost host = new AndroidHost();
        Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(host, () -> list.getChildCount() > 0);
        InterstitialHelperBase.registerStateReceiver(activity);
        InterstitialHelperBase.awaitingPausedItem = true;

        list.getChildAt(1).performClick();
        AudioService service = host.service(AudioService.class);
        waitFor(host, service::isPlaying);
        activity.findViewById(R.id.pause).performClick();
        waitFor(host, () -> InterstitialHelperBase.currentItem != null);
        assertEquals("Sholawat", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingPausedItem);
    }

    @Test
    public void closingTheScreenUnregistersTheReceiver()
    {
        AndroidHost host = new AndroidHost();
        Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
        ActivityController<PodcastPreferences> preferences = Robolectric.buildActivity(PodcastPreferences.class).setup();
        InterstitialHelperBase.registerStateReceiver(preferences.get());
        InterstitialHelperBase.awaitingPausedItem = true;
        shadowOf(preferences.get()).clickMenuItem(android.R.id.home);
        preferences.pause().stop();
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(host, () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        waitFor(host, host.service(AudioService.class)::isPlaying);
        activity.findViewById(R.id.pause).performClick();
        host.run(300);
        assertNull(InterstitialHelperBase.currentItem);
    }

    private List<String> showFilled(Activity activity, int timing)
    {
        log.clear();
        assertTrue(filled(timing).show(activity, () -> log.add("action")));
        return new ArrayList<>(log);
    }

    /** The stand-in interstitial as if its network had filled. */
    private InterstitialHelperBase filled(int timing)
    {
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

    private static void waitFor(AndroidHost host, java.util.function.BooleanSupplier condition)
    {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
        {
            host.run(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
