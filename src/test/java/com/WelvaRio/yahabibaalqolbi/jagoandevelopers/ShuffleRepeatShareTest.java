/*
 * Robolectric tests of the shuffle and repeat modes and of the share action on Audio291503 and
 * Audio291522. Each test starts the local server and a fresh AndroidHost and watches the host's
 * AudioService. open() builds a screen, and ready() waits until the list shows rows and the
 * service holds a playlist, so the clicks that follow find both. Modes are switched through the
 * indicator buttons or the options menu, then read back from the indicators' tint and icon, the
 * menu's checked items and the service. Share results are read from the started ACTION_SEND
 * intent.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: shuffle, repeat and share on both screens. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleRepeatShareTest
{
    private AndroidHost host;
    private AudioService service;
    /**
     * Reassigned by open() and by recreate(), so every helper acts on the activity that is current
     * at that moment.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception
    {
        // Started before any screen opens, because the podcast screen loads its list and the
        // remote rows play from this server.
        AndroidHost.startServer();
        host = new AndroidHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        AndroidHost.stopServer();
    }

    /**
     * A false result from host.waitFor, read here as a timed-out wait, fails the test at once.
     */
    private void waitFor(BooleanSupplier condition)
    {
        assertTrue(host.waitFor(condition));
    }

    private void open(Class<? extends Activity> type)
    {
        controller = Robolectric.buildActivity(type).setup();
        ready();
    }

    private void ready()
    {
        ViewGroup rows = controller.get().findViewById(R.id.recycler);
        // After rows appear and the service has a playlist, another 100 ms run lets work posted
        // while the list filled finish before views are read.
        waitFor(() -> rows.getChildCount() > 0 && service.getPlaylist() != null);
        host.run(100);
    }

    private void click(int id)
    {
        controller.get().findViewById(id).performClick();
        host.run(100);
    }

    private void play(int row)
    {
        ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The item is compared by identity, so the wait ends only when the service plays that
        // exact item of its current playlist.
        waitFor(() -> service.isPlaying() && service.getCurrentItem() == service.getPlaylist().getItem(row));
    }

    /** Whether the indicator has the active tint (the one prev always has) and the icon. */
    private void assertIndicator(boolean active, int icon, int id)
    {
        ImageView view = controller.get().findViewById(id);
        ImageView prev = controller.get().findViewById(R.id.prev);
        // prev always carries the active tint, so equal colour filters mean the indicator is
        // active.
        assertEquals(active, view.getColorFilter().equals(prev.getColorFilter()));
        // The drawable's source resource tells the repeat-one icon from the plain repeat icon.
        assertEquals(icon, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private String shared()
    {
        // Each call takes the next started activity, so it uses up one intent; if no share was
        // started, getAction fails on null.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void buttonsSwitchTheModesWithToastsAndKeepThemAfterRecreate()
    {
        for (Class<? extends Activity> type : List.of(Audio291503.class, Audio291522.class))
        {
            open(type);
            assertIndicator(false, R.drawable.ic_shuffle_black_24dp, R.id.indicator_shuffle);
            assertIndicator(false, R.drawable.ic_repeat_black_24dp, R.id.indicator_repeat);
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertIndicator(true, R.drawable.ic_shuffle_black_24dp, R.id.indicator_shuffle);
            // Starting from off, the repeat button cycles one, all, off, one. The indicator is
            // inactive only at i == 2, and the repeat-one icon shows only for the one mode, so the
            // loop ends with repeat-one, which the recreate checks expect.
            String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
            int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
            for (int i = 0; i < 4; i++)
            {
                click(R.id.indicator_repeat);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertIndicator(i != 2, icons[i], R.id.indicator_repeat);
            }
            // recreate returns a controller for the new activity, whose list fills again, so
            // ready() waits once more.
            controller = controller.recreate();
            ready();
            assertIndicator(true, R.drawable.ic_shuffle_black_24dp, R.id.indicator_shuffle);
            assertIndicator(true, R.drawable.ic_repeat_one_black_24dp, R.id.indicator_repeat);
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertIndicator(false, R.drawable.ic_shuffle_black_24dp, R.id.indicator_shuffle);
            // Destroying the screen before the next class opens means only one screen is alive in
            // each pass.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Builds a fresh options menu and lets the activity create and prepare it, then collects the
     * checked ids in a fixed order: shuffle off, shuffle on, repeat off, single, all.
     */
    private void assertChecked(int... ids)
    {
        Menu menu = new MenuBuilder(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onPrepareOptionsMenu(menu);
        List<Integer> checked = new ArrayList<>();
        for (int id : new int[] {R.id.shuffle_mode_off, R.id.shuffle_mode_on, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all})
        {
            if (menu.findItem(id).isChecked())
            {
                checked.add(id);
            }
        }
        // Exactly the two given ids must be checked, with the shuffle id first; any further ids
        // passed in are ignored.
        assertEquals(List.of(ids[0], ids[1]), checked);
    }

    private void menu(int id)
    {
        shadowOf(controller.get()).clickMenuItem(id);
        host.run(100);
    }

    /** The submenus show the stored modes checked; a choice sets the mode and indicator silently. */
    @Test
    public void menuChoicesAreCheckedSetTheModesAndKeepThemAfterRecreate()
    {
        for (Class<? extends Activity> type : List.of(Audio291503.class, Audio291522.class))
        {
            open(type);
            assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_off);
            // The toast count is taken before the menu choices; an unchanged count after them
            // shows that menu choices, unlike the indicator buttons, show no toast.
            int toasts = ShadowToast.shownToastCount();
            menu(R.id.shuffle_mode_on);
            menu(R.id.repeat_mode_all);
            assertEquals(toasts, ShadowToast.shownToastCount());
            controller = controller.recreate();
            ready();
            assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);
            assertIndicator(true, R.drawable.ic_shuffle_black_24dp, R.id.indicator_shuffle);
            assertIndicator(true, R.drawable.ic_repeat_black_24dp, R.id.indicator_repeat);
            menu(R.id.repeat_mode_single);
            menu(R.id.shuffle_mode_off);
            assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_single);
            assertIndicator(false, R.drawable.ic_shuffle_black_24dp, R.id.indicator_shuffle);
            assertIndicator(true, R.drawable.ic_repeat_one_black_24dp, R.id.indicator_repeat);
            controller.pause().stop().destroy();
        }
    }

    /** The modes reach the service's list; a podcast list refreshed while shuffle is on plays shuffled. */
    @Test
    public void modesReachTheServiceListAndARefreshedListPlaysShuffled()
    {
        open(Audio291522.class);
        play(0);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // One shuffle click from off gives SHUFFLE, and one repeat click from off gives ONE_TRACK,
        // both held by the service.
        assertEquals(Playlist.Mode.SHUFFLE, service.getPlaylist().mode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        List<Integer> moves = List.of();
        // A shuffled order can come out in order by chance, moving from 0 to 1 to 2. The loop
        // refreshes up to 20 times until the two manual moves from index 0 differ from [1, 2], so
        // the test fails only if every refresh came out unshuffled.
        for (int tries = 0; tries < 20 && (moves.isEmpty() || moves.equals(List.of(1, 2))); tries++)
        {
            Playlist old = service.getPlaylist();
            menu(R.id.refresh);
            // Refresh swaps in a new Playlist object, so a change of reference shows that the list
            // was replaced.
            waitFor(() -> service.getPlaylist() != old);
            Playlist list = service.getPlaylist();
            assertEquals(Playlist.Mode.SHUFFLE, list.mode);
            // The refreshed list starts at index 0 even though it is shuffled, so the two next()
            // calls probe the order from the start.
            assertEquals(0, list.getCurrentIndex());
            moves = List.of(list.indexOf(list.next(Playlist.MoveType.MANUAL)), list.indexOf(list.next(Playlist.MoveType.MANUAL)));
            // Returns the list to index 0 after the two probing moves.
            list.setCurrentIndex(0);
        }
        assertNotEquals(List.of(1, 2), moves);
    }

    @Test
    public void shareWhilePlayingSendsTheNowPlayingTextAndALinksUri()
    {
        open(Audio291503.class);
        play(0);
        menu(R.id.share);
        assertEquals("Listening to Ya Habibal Qolbi", shared());
        play(2);
        menu(R.id.share);
        // The asset's text has the title alone, while the remote row adds its URL after the title.
        assertEquals("Listening to Remote track " + AndroidHost.BASE + "/audio/remote.mp3", shared());
        open(Audio291522.class);
        play(0);
        menu(R.id.share);
        // Read from the service after playing, because the feed decides which episode ends up in
        // row 0.
        AudioItem episode = service.getCurrentItem(); // the feed's newest episode
        assertEquals("Listening to " + episode.title + " " + episode.uri, shared());
    }

    /**
     * Group 4 is the row menu's Share item. shared() is read straight after with no loop run,
     * because the Share item starts its intent immediately.
     */
    private void shareRow(int row)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == 4)
            {
                controller.get().onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Nothing played yet: the theme colour's name; a row's Share describes that row. */
    @Test
    public void shareWhileNothingPlaysNamesTheThemeColourAndRowsShareThemselves()
    {
        open(Audio291503.class);
        menu(R.id.share);
        // With nothing played, the share text names the theme colour through its colour name, here
        // "pink".
        assertEquals("Listening to pink", shared());
        // With nothing playing, going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        shareRow(1);
        assertEquals("Listening to Sholawat", shared());
        shareRow(2);
        assertEquals("Listening to Remote track " + AndroidHost.BASE + "/audio/remote.mp3", shared());
    }

    /** After Stop the list's current track is shared, with artist, album and year as far as known. */
    @Test
    public void shareAfterStopCarriesTheTagsOfASavedTrack() throws Exception
    {
        // A saved three-item list: a remote episode with all tags, an asset missing its artist,
        // and an untitled asset with only an artist.
        Playlist saved = new Playlist("Audio291522/playlist_774082_647135_291522", "playlist_774082_647135_291522");
        AudioItem episode = new AudioItem(AndroidHost.BASE + "/podcast/episode2.mp3", "Episode 2", "", AudioItem.TrackType.REMOTE_FILE);
        episode.artist = "Jagoan Developers";
        episode.album = "Podcast Extras";
        episode.year = "2021";
        AudioItem asset = new AudioItem("track1.mp3", "Ya Habibal Qolbi", "", AudioItem.TrackType.ASSET);
        asset.album = "Podcast Extras";
        asset.year = "2021";
        AudioItem untitled = new AudioItem("track1.mp3", "", "", AudioItem.TrackType.ASSET);
        untitled.artist = "Jagoan Developers";
        saved.add(episode);
        saved.add(asset);
        saved.add(untitled);
        // Written under the file name the podcast screen reads at start, so it opens with these
        // three rows in this order.
        new Playlist.PlaylistFile(saved).write(host.app, "Audio291522_playlist.json");
        open(Audio291522.class);
        play(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        menu(R.id.share);
        // Known tags appear in parentheses in artist, album, year order, and the remote item adds
        // its URI at the end.
        assertEquals("Listening to Episode 2 (Jagoan Developers, Podcast Extras, 2021) " + episode.uri, shared());
        shareRow(1);
        // The missing artist is simply skipped, leaving album and year.
        assertEquals("Listening to Ya Habibal Qolbi (Podcast Extras, 2021)", shared());
        shareRow(2);
        // With an empty title the file name stands in, and the lone artist is not shown.
        assertEquals("Listening to track1.mp3", shared());
    }

    @Test
    public void colourNamesFollowBrightnessSaturationAndHue()
    {
        // Near-gray colours are named by brightness (dark 0x10 black, 0x80 gray, 0xF0 white);
        // saturated ones are named by hue. For example, 0xFFFF0020 has a hue of about 352 degrees
        // and still counts as red, while 0xFFFF4081, at about 340 degrees, is pink.
        int[] colours = {0xFF101010, 0xFF808080, 0xFFF0F0F0, Color.RED, 0xFFFF0020, 0xFFFF8000, Color.GREEN, Color.CYAN, 0xFF3F51B5, 0xFF8000FF, 0xFFFF4081};
        String[] names = {"black", "gray", "white", "red", "red", "orange", "green", "cyan", "blue", "purple", "pink"};
        for (int i = 0; i < colours.length; i++)
        {
            assertEquals(names[i], ColorNameUtils.getColorName(host.app, colours[i]));
        }
    }
}
