/*
 * Robolectric tests of the track info dialog that a row's context menu item, group 6, opens on
 * both screens. Assets and remote files show their tags; for a live stream the screen first asks
 * the stream's server for its status and shows a progress dialog meanwhile. The tests read the
 * screen's fields pendingTrackInfo, trackInfoTask, showingTrackInfo, lastBadStatusUri and
 * trackInfoTitle to follow the lookup's life: cancelling it, skipping a server already seen down,
 * and carrying it across recreation. showDialog(3) starts a lookup for a preset pendingTrackInfo,
 * and silent server sockets keep a lookup waiting.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public class TrackInfoTest
{
    /**
     * JUnit makes a new instance for each test, so every test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void assetAndRemoteFileShowTheirTagsOnBothScreens() throws Exception
    {
        Audio291503 first = Robolectric.buildActivity(Audio291503.class).setup().get();
        openTrackInfo(first, 0);
        assertInfo(infoDialog(), "Ya Habibal Qolbi", "Sholawat Collection", "2019", "A short recitation kept in the app.");
        openTrackInfo(first, 2);
        assertInfo(infoDialog(), "Remote track", "Sholawat Collection", "2019", "A recitation played from the server.");

        // The second screen's playlist comes from the podcast host.
        AndroidHost.startServer();
        try
        {
            Audio291522 second = Robolectric.buildActivity(Audio291522.class).setup().get();
            openTrackInfo(second, assetRow(second));
            assertInfo(infoDialog(), "Ya Habibal Qolbi", "Podcast Extras", "2021", "A short recitation kept in the app.");
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void liveStreamShowsSongAndListenerCountsOfTheServer() throws Exception
    {
        AndroidHost.startServer();
        // Holding one connection open to /stream makes the server count one listener, which the
        // status text below expects.
        HttpURLConnection listener = (HttpURLConnection) new URL(AndroidHost.BASE + "/stream").openConnection();
        try (InputStream ignored = listener.getInputStream())
        {
            Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
            openTrackInfo(activity, 3);
            Dialog dialog = infoDialog();
            // The title section holds the item title and the stream's current song on following
            // lines; (?s) lets the match cross the line breaks.
            assertTrue(text(dialog, R.id.title_text).matches("(?s)Live radio\\s+track\\d"));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.matches("(?s)Server is online\\s+Listeners: 1 \\(1 unique\\)\\s+Peak listeners: \\d+\\s+"
                    + "Maximum listeners: 32\\s+Bitrate: 128 kbps"));
            // A live stream's artist section is hidden.
            assertNull(text(dialog, R.id.artist_text));
            assertEquals("The live radio stream.", text(dialog, R.id.description_text));
        }
        finally
        {
            listener.disconnect();
            AndroidHost.stopServer();
        }
    }

    @Test
    public void serverDownShowsTheItemAloneAndTheNextTryOpensAtOnce()
    {
        // No server is started here, so the status request fails.
        Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
        openTrackInfo(activity, 3);
        Dialog dialog = infoDialog();
        assertItemAlone(dialog);
        // The failed stream URL is remembered as bad.
        assertEquals(AndroidHost.BASE + "/stream", activity.lastBadStatusUri);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        // Closing the dialog clears showingTrackInfo once the posted work has run.
        assertFalse(activity.showingTrackInfo);

        openTrackInfo(activity, 3);
        // For the remembered bad URL no task is started, and the item's own info shows at once.
        assertNull(activity.trackInfoTask);
        assertItemAlone(infoDialog());
    }

    @Test
    public void assetThatCannotBeOpenedShowsToast()
    {
        Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
        // An asset that does not exist; showDialog(3) starts the lookup, which cannot open it.
        activity.pendingTrackInfo = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);
        activity.showDialog(3);
        host.run(200);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The wait dialog is closed and the pending item is cleared, so nothing is left to
        // restore.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.pendingTrackInfo);
    }

    @Test
    public void cancellingTheWaitDialogDropsTheLookup() throws Exception
    {
        // Port 0 picks a free port; the socket queues connections in its backlog but never reads
        // or answers, so the lookup waits until the socket closes.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            Audio291503 activity = Robolectric.buildActivity(Audio291503.class).setup().get();
            waitForLookup(activity, silent);
            // Cancelling the progress dialog drops the task and the pending item at once.
            ShadowDialog.getLatestDialog().cancel();
            host.run(100);
            assertNull(activity.trackInfoTask);
            assertNull(activity.pendingTrackInfo);
            // Closing the socket ends the waiting request; its late result must show no dialog and
            // leave showingTrackInfo false, because the lookup was dropped.
            silent.close();
            host.run(500);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(activity.showingTrackInfo);
        }
    }

    @Test
    public void recreateKeepsThePendingLookupAndTheDialogs() throws Exception
    {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            ActivityController<Audio291503> controller = Robolectric.buildActivity(Audio291503.class).setup();
            waitForLookup(controller.get(), silent);
            // The new activity takes over the still-running task and shows the progress dialog
            // again.
            controller = controller.recreate();
            Audio291503 activity = controller.get();
            assertNotNull(activity.trackInfoTask);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Closing the socket makes the status request fail, so the info dialog shows only the
            // item, titled "Slow radio".
            silent.close();
            assertEquals("Slow radio", text(infoDialog(), R.id.title_text));

            // A second recreate shows the info dialog again from the saved title, which
            // trackInfoTitle still holds.
            controller = controller.recreate();
            assertEquals("Slow radio", text(infoDialog(), R.id.title_text));
            assertEquals("Slow radio", controller.get().trackInfoTitle);
        }
        AndroidHost.startServer();
        try
        {
            ActivityController<Audio291522> other = Robolectric.buildActivity(Audio291522.class).setup();
            openTrackInfo(other.get(), assetRow(other.get()));
            infoDialog();
            // An info dialog that stays open across recreation shows the same tags afterwards.
            other = other.recreate();
            assertInfo(infoDialog(), "Ya Habibal Qolbi", "Podcast Extras", "2021", "A short recitation kept in the app.");

            // Recreated while the asset's tags are still being read: the restored lookup runs before the list loads.
            List<Runnable> held = new ArrayList<>();
            // New AsyncTasks are collected instead of run, so the tag reading is still pending
            // when the screen is recreated; afterwards the normal executor is restored and the
            // held work is run by hand.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            openTrackInfo(other.get(), assetRow(other.get()));
            other.recreate();
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(Runnable::run);
            assertInfo(infoDialog(), "Ya Habibal Qolbi", "Podcast Extras", "2021", "A short recitation kept in the app.");
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    /** Asks for a live stream's info from a server that takes the connection and never answers. */
    private void waitForLookup(Audio291503 activity, ServerSocket silent)
    {
        // The URL points at the silent socket's port, and LIVE_STREAM makes the screen ask that
        // server for status.
        activity.pendingTrackInfo = new AudioItem("http://localhost:" + silent.getLocalPort() + "/stream", "Slow radio", "",
                AudioItem.TrackType.LIVE_STREAM);
        activity.showDialog(3);
        host.run(100);
        assertNotNull(activity.trackInfoTask);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Polls up to 100 times, 50 ms apart, for the first laid-out row whose adapter item is an
     * asset, and throws AssertionError if none appears.
     */
    private int assetRow(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int wait = 0; wait < 100; wait++)
        {
            for (int i = 0; i < list.getChildCount(); i++)
            {
                if (((AudioItem) list.getAdapter().getItem(i)).isAsset())
                {
                    return i;
                }
            }
            host.run(50);
        }
        throw new AssertionError("no asset row");
    }

    /** The row's context menu item of group 6, as a long press and a tap on "Track info" give it. */
    private void openTrackInfo(Activity activity, int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits until the row at position is laid out; the wait's result is not checked here.
        host.waitFor(() -> list.getChildCount() > position);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == 6)
            {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private Dialog infoDialog()
    {
        // Waits for a showing dialog that has a title_text view, which tells the info dialog apart
        // from the progress dialog.
        assertTrue("no track info dialog", host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static void assertInfo(Dialog dialog, String title, String album, String year, String description)
    {
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("Jagoan Developers", text(dialog, R.id.artist_text));
        assertEquals(album, text(dialog, R.id.album_text));
        assertEquals(year, text(dialog, R.id.year_text));
        assertEquals(description, text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // Dismissing the dialog makes the next lookup's dialog the latest showing one.
        dialog.dismiss();
    }

    private static void assertItemAlone(Dialog dialog)
    {
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("The live radio stream.", text(dialog, R.id.description_text));
    }

    /** A section's text, or null when the dialog hides it. */
    private static String text(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        // Any visibility other than VISIBLE, GONE or INVISIBLE, counts as hidden and gives null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
