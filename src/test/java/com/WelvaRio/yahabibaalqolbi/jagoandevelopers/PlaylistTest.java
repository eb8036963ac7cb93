/*
 * Checks how Audio291522_PlaylistManager gets Audio291522's list. At first start the list is
 * expanded from the podcast feed on the server and saved to a file. It is reloaded from that file
 * while the file is under a day old, and fetched again when the file is older or unreadable, or
 * when refresh is chosen from the menu. StandInServer.feedRequests counts feed fetches, so tests
 * compare it before and after to tell a fetch from a reload. The last tests work on
 * Playlist.PlaylistFile and Playlist.Expander directly.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Issue 7: playlists loaded, expanded from the podcast feed, saved and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The file the manager saves Audio291522's list under in app storage. Tests check that it
     * exists, change its age and overwrite its content.
     */
    private static final String FILE = "Audio291522_playlist.json";
    private final AndroidHost host = new AndroidHost();

    private static List<String> titles(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> result = new ArrayList<>();
        // Returns an empty list while no adapter is set, so waits can poll it before the list
        // appears.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
        {
            result.add(((AudioItem) list.getAdapter().getItem(i)).title);
        }
        return result;
    }

    private static MenuItem refresh(Activity activity)
    {
        // Returns null on a screen whose menu has no refresh item.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    private void waitFor(BooleanSupplier condition)
    {
        assertTrue(host.waitFor(condition));
    }

    /** Opens Audio291522 and waits until the manager has expanded the feed and saved the list. */
    private ActivityController<Audio291522> start()
    {
        ActivityController<Audio291522> controller = Robolectric.buildActivity(Audio291522.class).setup();
        Audio291522 activity = controller.get();
        // Waiting for SAVED as well as shown rows ensures the file exists before a test restarts
        // the screen or ages the file.
        waitFor(() -> Audio291522_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED && !titles(activity).isEmpty());
        return controller;
    }

    @Test
    public void firstStartShowsTheFeedsEpisodesAfterTheSpinner() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            int fetches = StandInServer.feedRequests();
            // made first: making a service idles the main looper, which inside host.deliver() could let the
            // answer to LOAD start EXPAND and hand it on before the check below
            host.service(AudioCacheLoader.class);
            ActivityController<Audio291522> controller = Robolectric.buildActivity(Audio291522.class).setup();
            Audio291522 activity = controller.get();
            // the saved file is missing, so the list is expanded: the spinner turns while the EXPAND request waits
            host.deliver();
            // Polls for up to 15 s of wall time, idling the main looper in 50 ms steps, until the
            // screen has started a service. The first service started must be the EXPAND request.
            long end = System.currentTimeMillis() + 15000;
            while (shadowOf(activity.getApplication()).peekNextStartedService() == null && System.currentTimeMillis() < end)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertTrue(shadowOf(activity.getApplication()).peekNextStartedService().getAction().endsWith("EXPAND"));
            // The refresh item's action view stays expanded, which is the spinner turning, while
            // EXPAND is pending.
            assertTrue(refresh(activity).isActionViewExpanded());
            waitFor(() -> !titles(activity).isEmpty());
            List<String> titles = titles(activity);
            // the feed's episodes, newest first, in the feed entry's place; the asset track after them
            assertEquals(Arrays.asList("Episode 2", "Episode 1"), titles.subList(titles.size() - 3, titles.size() - 1));
            assertEquals("Ya Habibal Qolbi", titles.get(titles.size() - 1));
            assertFalse(refresh(activity).isActionViewExpanded());
            // The whole first start makes exactly one feed fetch.
            assertEquals(fetches + 1, StandInServer.feedRequests());
            // Saving can finish after the rows show, so the test waits for the file.
            waitFor(() -> activity.getFileStreamPath(FILE).isFile());
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void restartAndNewStartWithinADayShowTheSavedListWithoutAFetch() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            ActivityController<Audio291522> controller = start();
            List<String> expanded = titles(controller.get());
            int fetches = StandInServer.feedRequests();
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            // Keeps the first adapter item, so that a reload can be told from the old list by
            // identity.
            Object first = list.getAdapter().getItem(0);
            controller.pause().stop().restart().start().resume();
            // reloaded from the file: new items, the same tracks
            waitFor(() -> list.getAdapter().getItem(0) != first);
            assertEquals(expanded, titles(controller.get()));
            controller.pause().stop().destroy();
            Audio291522 second = Robolectric.buildActivity(Audio291522.class).setup().get();
            waitFor(() -> !titles(second).isEmpty());
            assertEquals(expanded, titles(second));
            // Neither the restart nor the new screen fetched the feed.
            assertEquals(fetches, StandInServer.feedRequests());
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void aListSavedMoreThanADayAgoOrUnreadableIsFetchedAgain() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            ActivityController<Audio291522> controller = start();
            controller.pause().stop().destroy();
            host.run(100);
            File file = controller.get().getFileStreamPath(FILE);
            // Makes the file 25 hours old, past the one-day limit, so the next start must fetch
            // again.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
            int fetches = StandInServer.feedRequests();
            controller = start();
            assertEquals(fetches + 1, StandInServer.feedRequests());
            controller.pause().stop().destroy();
            host.run(100);
            // Overwrites the file with truncated JSON. An unreadable file is also fetched again,
            // which makes the second extra fetch.
            Files.write(file.toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
            start();
            assertEquals(fetches + 2, StandInServer.feedRequests());
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void refreshFetchesTheFeedAgainAndShowsAnAddedEpisode() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            Audio291522 activity = start().get();
            // The feed lists newest first, so after refresh the added episode must be row 0.
            StandInServer.addEpisode("Added episode", "Added by the test.");
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(refresh(activity).isActionViewExpanded());
            waitFor(() -> "Added episode".equals(titles(activity).get(0)));
            assertFalse(refresh(activity).isActionViewExpanded());
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void refreshWithTheServerDownStopsTheSpinnerAndKeepsTheList() throws Exception
    {
        AndroidHost.startServer();
        Audio291522 activity;
        try
        {
            activity = start().get();
        }
        finally
        {
            AndroidHost.stopServer();
        }
        // The server is already stopped, so the refresh fails. The spinner must stop, the status
        // must be ERROR_EXPANDING, and the rows must stay as they were.
        List<String> before = titles(activity);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh(activity).isActionViewExpanded());
        waitFor(() -> !refresh(activity).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio291522_PlaylistManager.getStatus(activity));
        assertEquals(before, titles(activity));
    }

    @Test
    public void aListWithoutAFeedIsShownAtOnce()
    {
        Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
        assertEquals(Arrays.asList("Ya Habibal Qolbi", "Sholawat", "Remote track", "Live radio"), titles(activity));
        // Audio291503 has no feed, so its menu has no refresh item and none of the services it
        // started may be a PlaylistManager.
        assertNull(refresh(activity));
        // Drains every started-service intent and checks each one in turn.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; )
        {
            assertFalse(intent.getComponent().getClassName().endsWith("PlaylistManager"));
        }
    }

    @Test
    public void playlistFileKeepsTracksModesAndPlayOrder() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try
        {
            // Opening a file that does not exist throws FileNotFoundException and leaves the
            // PlaylistFile marked failed.
            missing.open(activity, "none.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
            assertTrue(missing.isFailed());
        }
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.name = "Audio291503/saved";
        builder.mode = Playlist.Mode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.fromResources(activity, R.array.Audio291503_track_files, R.array.Audio291503_track_titles, R.array.Audio291503_track_descriptions, R.array.Audio291503_track_types).build();
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.State.Paused;
        // Writes the shuffled order, current index 2, ALL_TRACKS and Paused, then reads them back
        // through a fresh PlaylistFile.
        new Playlist.PlaylistFile(playlist).write(activity, "saved.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(activity, "saved.json");
        Playlist read = file.read(activity);
        assertTrue(read.isEqualTo(playlist) && read.hasSameOrder(playlist));
        // Row 3 of Audio291503, Live radio, keeps its LIVE_STREAM type through the file.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, read.getItem(3).trackType);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(AudioService.State.Paused, read.playerState);
        // The folder read back is the part of the name before the slash.
        assertEquals("Audio291503", read.folder);
        assertTrue(file.lastModified > 0);
    }

    @Test
    public void expanderKeepsOtherEntriesInPlaceAndFailsOnABadFeed() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            // Three entries: an asset, the feed and a remote file. The titles array is passed as
            // both titles and descriptions.
            String[] types = {"ASSET", "PODCAST_FEED", "REMOTE_FILE"};
            String[] titles = {"First", "Feed", "Last"};
            Playlist.Expander expander = new Playlist.Expander("Audio291522/p", "p");
            expander.author = "Author";
            Playlist playlist = expander.expand(new String[] {"a.mp3", AndroidHost.BASE + "/podcast/feed.xml", AndroidHost.BASE + "/audio/remote.mp3"}, titles, titles, types).getPlaylist();
            assertEquals("First", playlist.getItem(0).title);
            // The feed entry is replaced in place by its episodes, newest first, so the entry just
            // before Last is the oldest, Episode 1.
            assertEquals("Episode 1", playlist.getItem(playlist.size() - 2).title);
            AudioItem episode = playlist.getItem(playlist.size() - 2);
            assertTrue(episode.isLink());
            assertEquals("Jagoan Developers, Stand-in podcast", episode.artist + ", " + episode.album);
            assertEquals(String.valueOf(java.time.Year.now(java.time.ZoneOffset.UTC).getValue()), episode.year);
            assertEquals("Last", playlist.getItem(playlist.size() - 1).title);
            assertEquals("Author", playlist.author);
            // A feed URL the server cannot serve makes the whole expansion give a null playlist.
            assertNull(new Playlist.Expander("x", "x").expand(new String[] {"a.mp3", AndroidHost.BASE + "/podcast/none.xml"}, titles, titles, types).getPlaylist());
            Playlist.Expander cancelled = new Playlist.Expander("x", "x");
            // Cancelling before expand also gives null, even for a list with no feed.
            cancelled.cancel();
            assertNull(cancelled.expand(new String[] {"a.mp3"}, titles, titles, types).getPlaylist());
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }
}
