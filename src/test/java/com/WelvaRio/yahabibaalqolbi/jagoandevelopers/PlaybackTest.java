/*
 * Drives AudioService from the two list screens, Audio291503 and Audio291522, by tapping rows and
 * controls and then polling the AndroidHost until the service and the screen agree. Each test
 * starts the host's server first and stops it afterwards, so the feed and remote tracks can be
 * reached. Most tests repeat the same checks on both screens in turn. The last test works on a
 * Playlist directly, checking how moves follow repeat mode and shuffle, and the comparisons the
 * screens use when handing a list to the service.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Issue 3: playback through AudioService on both screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Fetched once in setUp and queried throughout. Both screens in a loop act on it, so each pass
     * starts from whatever state the previous pass left.
     */
    private AndroidHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        AndroidHost.startServer();
        host = new AndroidHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        AndroidHost.stopServer();
    }

    private void waitFor(String what, BooleanSupplier condition)
    {
        assertTrue(what, host.waitFor(condition));
    }

    /** Each screen with its list shown; Audio291522's list has the feed's episodes, then an asset track. */
    private List<Activity> screens()
    {
        List<Activity> screens = new ArrayList<>();
        for (Class<? extends Activity> type : List.of(Audio291503.class, Audio291522.class))
        {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // At least three rows are needed because the tests tap rows 0 to 2.
            waitFor("rows of " + type, () -> list.getChildCount() >= 3);
            screens.add(activity);
        }
        return screens;
    }

    private static RecyclerView list(Activity activity)
    {
        return activity.findViewById(R.id.recycler);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the index of the first child whose background is a ColorDrawable, which the tests
     * treat as the highlighted row, or -1 when none is. The index counts laid-out children, not
     * adapter positions.
     */
    private static int highlighted(Activity activity)
    {
        for (int i = 0; i < list(activity).getChildCount(); i++)
        {
            if (list(activity).getChildAt(i).getBackground() instanceof ColorDrawable)
            {
                return i;
            }
        }
        return -1;
    }

    private String title(Activity activity, int row)
    {
        return ((AudioItem) list(activity).getAdapter().getItem(row)).title;
    }

    /** Taps a row and waits until its track plays. */
    private void play(Activity activity, int row)
    {
        list(activity).getChildAt(row).performClick();
        // Requires both that the service is playing and that the title view shows this row's
        // title. A track left playing by an earlier pass therefore cannot satisfy the wait.
        waitFor("playing", () -> service.isPlaying() && title(activity, row).equals(text(activity, R.id.track_title)));
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Runs the host for 100 ms after the click, so its effects can be delivered before the
        // caller checks them.
        host.run(100);
    }

    @Test
    public void tappingARowPlaysItAndTheTimeMoves()
    {
        for (Activity activity : screens())
        {
            play(activity, 0);
            assertTrue(shows(activity, R.id.pause));
            assertFalse(shows(activity, R.id.play));
            SeekBar bar = activity.findViewById(R.id.seekbar);
            // The seek bar's maximum must equal the track length AndroidHost.TRACK_MS, which the
            // total-time label shows as 0:02.
            assertEquals(AndroidHost.TRACK_MS, bar.getMax());
            assertEquals("0:02", text(activity, R.id.time_total));
            // Progress of at least 1000 ms must be matched by 0:01 in the current-time label.
            waitFor("time moves", () -> bar.getProgress() >= 1000 && "0:01".equals(text(activity, R.id.time_current)));
            assertEquals(0, highlighted(activity));
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesThere()
    {
        for (Activity activity : screens())
        {
            play(activity, 0);
            host.run(500);
            click(activity, R.id.pause);
            assertTrue(service.isPaused() && shows(activity, R.id.play));
            int paused = service.getPosition();
            Set<Integer> seen = new HashSet<>();
            // Samples the label 40 times, 20 ms apart, about 800 ms in all. While paused the time
            // blinks, so exactly the two values VISIBLE and INVISIBLE must turn up.
            for (int i = 0; i < 40; i++)
            {
                host.run(20);
                seen.add(activity.findViewById(R.id.time_current).getVisibility());
            }
            assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), seen);
            // Blinking must not move the paused position.
            assertEquals(paused, service.getPosition());
            click(activity, R.id.play);
            assertTrue(service.isPlaying() && shows(activity, R.id.pause) && shows(activity, R.id.time_current));
            // Play resumes from the paused position, not from zero: after the 100 ms in click, the
            // position is at least the paused one and less than 500 ms past it.
            assertTrue(service.getPosition() >= paused && service.getPosition() < paused + 500);
        }
    }

    @Test
    public void stopReturnsToZeroAndClearsTheTitle()
    {
        for (Activity activity : screens())
        {
            play(activity, 0);
            // Playing a little over a second first makes the reset to 0:00 and progress 0 a real
            // change.
            host.run(1100);
            shadowOf(activity).clickMenuItem(R.id.stop);
            waitFor("stopped", () -> service.isStopped() && shows(activity, R.id.play));
            assertEquals("0:00", text(activity, R.id.time_current));
            assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
            assertEquals("", text(activity, R.id.track_title));
        }
    }

    @Test
    public void nextAndPreviousPlayWhileThisListPlaysAndElseOnlyMoveTheRow()
    {
        List<Activity> screens = screens();
        Activity first = screens.get(0);
        Activity second = screens.get(1);
        play(second, 0);
        // The service plays the other screen's list: only the highlighted row moves
        click(first, R.id.next);
        // The service holds the second screen's list. Two nexts then one prev leave row 1 and then
        // row 0 highlighted, while the service's current item stays the second screen's row 0.
        click(first, R.id.next);
        assertEquals(1, highlighted(first));
        click(first, R.id.prev);
        assertEquals(0, highlighted(first));
        assertEquals(title(second, 0), service.getCurrentItem().title);
        for (Activity activity : screens)
        {
            // Playing row 0 of this screen makes its list the service's, so next and prev now
            // change the playing track as well as the highlight.
            play(activity, 0);
            click(activity, R.id.next);
            waitFor("next plays", () -> service.isPlaying() && title(activity, 1).equals(text(activity, R.id.track_title)));
            assertEquals(1, highlighted(activity));
            click(activity, R.id.prev);
            waitFor("previous plays", () -> service.isPlaying() && title(activity, 0).equals(text(activity, R.id.track_title)));
            assertEquals(0, highlighted(activity));
        }
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        for (Activity activity : screens())
        {
            play(activity, 0);
            SeekBar bar = activity.findViewById(R.id.seekbar);
            // Calls the listener in the order a finger drag produces: start, a user progress
            // change, stop. The screen sees it as a user seek to 1500 ms.
            SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(bar);
            bar.setProgress(1500);
            drag.onProgressChanged(bar, 1500, true);
            drag.onStopTrackingTouch(bar);
            host.run(100);
            // 1500 ms must show as 0:01.
            assertTrue(service.getPosition() >= 1500);
            assertEquals("0:01", text(activity, R.id.time_current));
        }
    }

    /** The stand-in player is told that each screen's remote file fails: on loading, and once it has started. */
    @Test
    public void aTrackThatCannotBeLoadedPutsTheErrorInTheTitle()
    {
        List<Activity> screens = screens();
        // The remote row is index 2 on Audio291503 and index 0 on Audio291522, matching the order
        // of screens().
        int[] remoteRows = {2, 0};
        for (int i = 0; i < 2; i++)
        {
            Activity activity = screens.get(i);
            AudioItem item = (AudioItem) list(activity).getAdapter().getItem(remoteRows[i]);
            DataSource source = DataSource.toDataSource(item.uri);
            if (i == 0)
            {
                // An exception registered for a data source is thrown when the player is given
                // that source: the failure on loading.
                ShadowMediaPlayer.addException(source, new IOException("connection refused"));
            } else
            {
                ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AndroidHost.TRACK_MS, 0);
                // This source loads and starts, then reports an I/O error 100 ms into playback:
                // the failure once started.
                failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                ShadowMediaPlayer.addMediaInfo(source, failing);
            }
            list(activity).getChildAt(remoteRows[i]).performClick();
            // Both failures must end the same way: the title reads "Unable to play " plus the
            // item's title, and the service stops.
            waitFor("error", () -> text(activity, R.id.track_title).equals("Unable to play " + item.title));
            assertTrue(service.isStopped() && shows(activity, R.id.play));
        }
    }

    @Test
    public void atATracksEndItMovesOnByTheRepeatMode()
    {
        // Audio291522's list has three rows, so starting at row 1 reaches the last row, 2, after
        // one automatic move. The waits pass as each TRACK_MS-long track ends on its own.
        Activity activity = screens().get(1);
        play(activity, 1);
        waitFor("moves on", () -> service.isPlaying() && title(activity, 2).equals(text(activity, R.id.track_title)));
        waitFor("OFF stops after the last track", () -> service.isStopped());
        assertEquals("", text(activity, R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        play(activity, 2);
        waitFor("ALL_TRACKS wraps", () -> service.isPlaying() && title(activity, 0).equals(text(activity, R.id.track_title)));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // With ONE_TRACK, the end of row 0 must bring a further TRACK_CHANGED broadcast beyond the
        // count taken here, with the title still row 0's.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        int changes = (int) sent.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count();
        waitFor("ONE_TRACK replays", () -> sent.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count() > changes && service.isPlaying());
        assertEquals(title(activity, 0), text(activity, R.id.track_title));
    }

    @Test
    public void movesFollowTheRepeatModeAndTheShuffledOrder()
    {
        Playlist playlist = build();
        // Index 3 is the last of Audio291503's four tracks. Under the built list's repeat mode, an
        // automatic move past it returns null and leaves the index at 3, while a manual next wraps
        // to 0.
        playlist.setCurrentIndex(3);
        assertNull(playlist.next(Playlist.MoveType.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.next(Playlist.MoveType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK keeps an automatic move on the same index, and previous from 0 wraps back to
        // 3.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.MoveType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.MoveType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        // SHUFFLE: each round plays every track once, in the shuffled order, and previous walks it back
        playlist.mode = Playlist.Mode.SHUFFLE;
        List<Integer> round = new ArrayList<>();
        // Reshuffles, at most 50 times, until the first round differs from plain order from index
        // 0, which is 1, 2, 3, 0. A shuffle that happens to match that order therefore cannot fail
        // the test by chance.
        for (int tries = 0; tries < 50 && (round.isEmpty() || round.subList(0, 4).equals(List.of(1, 2, 3, 0))); tries++)
        {
            playlist.shuffle();
            playlist.setCurrentIndex(0);
            round.clear();
            for (int i = 0; i < 8; i++)
            {
                // Eight automatic moves under ALL_TRACKS cover two full rounds of four, so the
                // second round can be compared with the first.
                round.add(playlist.indexOf(playlist.next(Playlist.MoveType.AUTOMATIC)));
            }
        }
        assertNotEquals(List.of(1, 2, 3, 0), round.subList(0, 4));
        assertEquals(Set.of(0, 1, 2, 3), new HashSet<>(round.subList(0, 4)));
        assertEquals(round.subList(0, 4), round.subList(4, 8));
        playlist.previous();
        // After eight moves the index is round[7]. previous steps back along the shuffled order to
        // round[6], not to the index minus one.
        assertEquals(round.get(6), Integer.valueOf(playlist.getCurrentIndex()));
        // the screens hand the service a list by these: same list, same tracks and place, same order
        Playlist sequential = build();
        // The shuffled list matches a fresh sequential one by isSameAs, but differs in place and
        // in order. Once the index is copied, isEqualTo holds even though the play orders still
        // differ.
        assertTrue(playlist.isSameAs(sequential) && !playlist.isEqualTo(sequential) && !playlist.hasSameOrder(sequential));
        sequential.setCurrentIndex(playlist.getCurrentIndex());
        assertTrue(playlist.isEqualTo(sequential));
    }

    private Playlist build()
    {
        // Builds Audio291503's four tracks from its resource arrays; the part of the name before
        // the slash becomes the playlist's folder.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio291503/order";
        return builder.fromResources(host.app, R.array.Audio291503_track_files, R.array.Audio291503_track_titles,
                R.array.Audio291503_track_descriptions, R.array.Audio291503_track_types).build();
    }
}
