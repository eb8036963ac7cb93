/*
 * Robolectric tests of AudioCacheService, run through AndroidHost. Tests send intents with start,
 * let the app run with waitFor, and check results through the service's getters and the broadcasts
 * found by sent. Tests that download start the server and stop it in finally, because serverUp is
 * static and shared across tests.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Every action, extra and broadcast name used here begins with this prefix.
     */
    private static final String APP = "com.example.yahabibaalqolbi.app.";
    private static final String FROM_URI = APP + "extra.FROM_URI";
    private static final String FILENAME = APP + "extra.FILENAME";
    private static final String REMOTE = AndroidHost.BASE + "/audio/remote.mp3";
    private static final String PAGE = AndroidHost.BASE + "/page.html";

    private final AndroidHost host = new AndroidHost();
    /**
     * The instance the host created and caches, which the intents sent by start also reach.
     */
    private final AudioCacheService service = host.service(AudioCacheService.class);

    private void start(String action, String extra, String value)
    {
        // The explicit component lets AndroidHost.deliver find the service class from the recorded
        // intent.
        Intent intent = new Intent(APP + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(extra, value));
    }

    private void waitFor(BooleanSupplier condition)
    {
        waitFor(host, condition);
    }

    private static void waitFor(AndroidHost host, BooleanSupplier condition)
    {
        // Fails the test if the condition is still false after the host's 15 s limit.
        assertTrue(host.waitFor(condition));
    }

    /** The last broadcast the app sent with this AudioCache action, or null. */
    private Intent sent(String action)
    {
        List<Intent> intents = shadowOf(host.app).getBroadcastIntents();
        // Searched from newest to oldest, so a repeated action gives its latest broadcast.
        for (int i = intents.size() - 1; i >= 0; i--)
        {
            if ((APP + "AudioCache.broadcast." + action).equals(intents.get(i).getAction()))
            {
                return intents.get(i);
            }
        }
        return null;
    }

    @Test
    public void theScreenBindsTheCacheServiceWhichLoadsTheScreensFile()
    {
        Robolectric.buildActivity(Audio291503.class).setup();
        // setup binds the service, which loads the screen's cache file and names that file in
        // LOADED.
        waitFor(() -> sent("LOADED") != null);
        assertEquals("Audio291503_cache.dat", sent("LOADED").getStringExtra(FILENAME));
    }

    @Test
    public void downloadMarksTheItemThenAnswersAlreadyInCacheAndDeleteRemovesTheFile() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            start("DOWNLOAD", FROM_URI, REMOTE);
            // A finished download has status DOWNLOADED, a non-empty file under cacheDir/audio,
            // and its path in the DOWNLOADED broadcast.
            waitFor(() -> service.getStatus(REMOTE) == CacheItem.Status.DOWNLOADED);
            File file = new File(service.getPath(REMOTE));
            assertEquals(new File(host.app.getCacheDir(), "audio"), file.getParentFile());
            assertTrue(file.length() > 0);
            assertTrue(service.isCached(REMOTE));
            assertEquals(file.getPath(), sent("DOWNLOADED").getStringExtra(APP + "extra.TO_PATH"));

            // A second request for a finished file answers ALREADY_IN_CACHE and sets status READY
            // instead of downloading again.
            start("DOWNLOAD", FROM_URI, REMOTE);
            waitFor(() -> sent("ALREADY_IN_CACHE") != null);
            assertEquals(CacheItem.Status.READY, service.getStatus(REMOTE));

            // a marked item whose file is gone is downloaded again
            assertTrue(file.delete());
            start("DOWNLOAD", FROM_URI, REMOTE);
            waitFor(() -> service.getStatus(REMOTE) == CacheItem.Status.DOWNLOADED);
            assertTrue(file.exists());

            // DELETE removes the file, and the item no longer counts as cached.
            start("DELETE", FROM_URI, REMOTE);
            waitFor(() -> sent("DELETED") != null);
            assertFalse(file.exists());
            assertFalse(service.isCached(REMOTE));
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void anHtmlAnswerEndsInError() throws Exception
    {
        AndroidHost.startServer();
        try
        {
            // PAGE answers with HTML, which ends in status ERROR, an ERROR broadcast and no file
            // at the item's path.
            start("DOWNLOAD", FROM_URI, PAGE);
            waitFor(() -> service.getStatus(PAGE) == CacheItem.Status.ERROR);
            assertNotNull(sent("ERROR"));
            assertFalse(service.isCached(PAGE));
            assertFalse(new File(service.getPath(PAGE)).exists());
        }
        finally
        {
            AndroidHost.stopServer();
        }
    }

    @Test
    public void savedCacheLoadsBackInANewServiceInstance()
    {
        // Sets every field of one item, so the save and load round trip can check path, size,
        // status, the downloaded flag and position.
        service.setPath(REMOTE, "/x/remote.mp3");
        service.setSizeAndStatus(REMOTE, 1234, CacheItem.Status.PAUSED);
        service.setFlag(REMOTE, true);
        service.setPosition(REMOTE, 700);
        start("SAVE_CACHE", FILENAME, "test_cache.dat");
        waitFor(() -> sent("SAVED") != null);
        // onDestroy is called directly because the host never stops services itself.
        service.onDestroy();

        // A new host has its own controller map, so its AudioCacheService is a separate instance
        // that can see the item only through the saved file.
        AndroidHost next = new AndroidHost();
        AudioCacheService loaded = next.service(AudioCacheService.class);
        assertFalse(loaded == service);
        next.app.startService(new Intent(APP + "AudioCache.action.LOAD_CACHE", null, next.app, AudioCacheService.class)
                .putExtra(FILENAME, "test_cache.dat"));
        waitFor(next, () -> sent("LOADED") != null);
        CacheItem item = loaded.getItem(REMOTE);
        assertEquals("/x/remote.mp3", item.path);
        assertEquals(1234, item.size);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals(700, item.position);
    }

    @Test
    public void requestingAnotherFileSavesTheLoadedOneFirstAndABadFileKeepsTheMap() throws Exception
    {
        service.requestCache("a.dat");
        waitFor(() -> sent("LOADED") != null);
        service.setStatus(REMOTE, CacheItem.Status.PAUSED);
        // Asking for b.dat first saves a.dat (named in SAVED) and then loads an empty map. Asking
        // for a.dat again brings back the PAUSED item.
        service.requestCache("b.dat");
        waitFor(() -> "b.dat".equals(sent("LOADED").getStringExtra(FILENAME)));
        assertEquals("a.dat", sent("SAVED").getStringExtra(FILENAME));
        assertFalse(service.contains(REMOTE));
        service.requestCache("a.dat");
        waitFor(() -> "a.dat".equals(sent("LOADED").getStringExtra(FILENAME)));
        assertEquals(CacheItem.Status.PAUSED, service.getStatus(REMOTE));

        // These four bytes are not a cache the loader can read. Loading them must broadcast ERROR
        // and keep the current map, where the item is still PAUSED.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE))
        {
            out.write(new byte[] {0, 0, 0, 5});
        }
        start("LOAD_CACHE", FILENAME, "bad.dat");
        waitFor(() -> sent("ERROR") != null);
        assertEquals(CacheItem.Status.PAUSED, service.getStatus(REMOTE));
    }

    @Test
    public void offlineDownloadDoesNothing()
    {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false, and a DOWNLOAD intent adds no item.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.download(REMOTE, false, false));
        start("DOWNLOAD", FROM_URI, REMOTE);
        // Nothing is expected to happen, so the test runs a fixed 200 ms and then checks that no
        // item was added.
        host.run(200);
        assertFalse(service.contains(REMOTE));
    }
}
