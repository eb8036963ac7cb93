/*
 * Makes Robolectric behave enough like a device for the app's services and media code to run. The
 * constructor registers tag data for the assets and the remote file, and pre-binds AudioService
 * and AudioCacheService so the app's bindService calls connect. One controller per class name is
 * cached in services, so the bound, the started and the fetched instance of a service are the same
 * object. Tests move time forward with run or waitFor, which deliver queued startService intents
 * and advance the main looper. startServer and stopServer flip the static serverUp flag that
 * mediaInfo reads.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The part of the Android system that Robolectric leaves out: it creates the services that the app
 * starts or binds and hands them each intent, as the system would, and tells the stand-in media
 * player each track's length. Used by AppStart and the tests.
 */
final class AndroidHost
{
    /**
     * The port can be overridden with the standin.port system property. BASE is built from it
     * once, when the class loads.
     */
    static final int PORT = Integer.getInteger("standin.port", 8765);
    static final String BASE = "http://localhost:" + PORT;
    /** The length of every audio file (the assets, which the server also serves); a live stream has none. */
    static final int TRACK_MS = 2000;

    /**
     * Static because mediaInfo is a static callback. While it is false, every source under BASE
     * gets no media info.
     */
    private static boolean serverUp;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * setupContentProvider registers MediaStoreHost under MediaStore's authority, so the app's
     * MediaStore calls reach it.
     */
    final MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    /**
     * Keyed by service class name, so binding, starting and service() all reach one instance per
     * class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each delivery, so onStartCommand receives start ids 1, 2, 3 and so on.
     */
    private int startId;

    AndroidHost()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the shadow media player prepares asks mediaInfo for its length and events.
        ShadowMediaPlayer.setMediaInfoProvider(AndroidHost::mediaInfo);
        // The retriever is told the ID3 tags of the asset files; the server's remote file is the first of them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Asset sources are keyed as "asset@" plus their offset. A descriptor the app later opens
        // on the same asset has a different fd but the same offset, so it matches the tags
        // registered here.
        tell(asset("Audio291503/track1.mp3"), "Jagoan Developers", "Sholawat Collection", "2019");
        tell(asset("Audio291503/track2.mp3"), "Jagoan Developers", "Sholawat Collection", "2020");
        tell(asset("Audio291522/track1.mp3"), "Jagoan Developers", "Podcast Extras", "2021");
        tell(DataSource.toDataSource(BASE + "/audio/remote.mp3"), "Jagoan Developers", "Sholawat Collection", "2019");
        // Each intent the app binds with needs its own entry. Both actions map to the same cached
        // AudioService.
        bindable(AudioService.class, "com.example.musicplayer.audio.action.START");
        bindable(AudioService.class, "com.example.musicplayer.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.example.yahabibaalqolbi.app.AudioCache.action.START");
    }

    static void startServer() throws Exception
    {
        StandInServer.start(PORT);
        serverUp = true;
    }

    static void stopServer()
    {
        StandInServer.stop();
        serverUp = false;
    }

    /** What the media player finds at a source: nothing on the server while it is down; a live stream never ends. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source)
    {
        String name = ReflectionHelpers.getField(source, "dataSource");
        // While the server is down, a source under BASE gets no media info, so the player cannot
        // prepare it.
        if (name.startsWith(BASE) && !serverUp)
        {
            return null;
        }
        if (name.equals(BASE + "/stream"))
        {
            // A duration of -1 marks a stream with no length. Clearing the default events and
            // scheduling only a no-op at Integer.MAX_VALUE leaves nothing that ends playback.
            ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 0);
            stream.events.clear();
            stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return stream;
        }
        // Every other source, whether an asset or a served file, plays for TRACK_MS.
        return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
    }

    private DataSource asset(String path)
    {
        // The descriptor is closed as soon as the DataSource is built; only its fd, offset and
        // length are used for matching.
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(path))
        {
            return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        catch (IOException e)
        {
            // A missing asset stops the constructor, because its tags could not be registered.
            throw new IllegalStateException(e);
        }
    }

    private static void tell(DataSource source, String artist, String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private void bindable(Class<? extends Service> type, String action)
    {
        // The controller has already run onCreate before onBind. The binder returned here is what
        // every bindService with this intent receives.
        ServiceController<? extends Service> controller = controller(type.getName());
        Intent intent = new Intent(action, null, app, type);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className)
    {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null)
        {
            try
            {
                // create() runs onCreate once, the first time the class is asked for.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        // Returns the cached instance, so a test that calls this before or after the app binds
        // sees the same service.
        return (T) controller(type.getName()).get();
    }

    /** Hands every intent the app started to its service. */
    void deliver()
    {
        Intent intent;
        // Drains the shadow's queue of started-service intents. Each intent is removed as it is
        // read, so it is delivered only once.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // The component's class name picks the cached controller, and the service is created
            // if it is new. Flags are always 0.
            controller(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Lets the app run until the condition holds, for fifteen seconds at most; tells whether it holds. */
    boolean waitFor(BooleanSupplier condition)
    {
        // Runs 20 ms slices until the condition holds or 15 s of wall time pass. The final check
        // lets a condition that became true during the last slice still count.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            run(20);
        }
        return condition.getAsBoolean();
    }

    /** Lets the app run for the given time: services, the main looper and background threads. */
    void run(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // Each round delivers intents, advances the main looper by 20 ms and sleeps 20 ms of real
        // time so background threads can progress. The body runs at least once, even for 0 ms.
        do
        {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and returns early, skipping the final drain.
                Thread.currentThread().interrupt();
                return;
            }
        }
        while (System.currentTimeMillis() < end);
        // A last delivery and a full idle handle whatever the final round posted.
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
