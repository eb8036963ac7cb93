/*
 * Playback service around one MediaPlayer. Commands arrive as start intents, play with an optional
 * TRACK_INDEX, pause, stop, previous and next; load resets the player, sets its source from assets
 * or a URL and prepares it asynchronously, and onPrepared seeks to any pending offset and then
 * starts or pauses by startWhenPrepared. Every state change goes through setState, which copies
 * the state into the playlist and broadcasts it with the player type and current item; a track's
 * end moves on through the playlist, and player errors end in fail.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that the screens hand over with setPlaylist: asset tracks from the app's
 * assets (playlist folder + file name), remote files and live streams by URL. The screens bind it
 * for its state and start it with the play, pause, stop, previous and next actions; it reports
 * every change by broadcast.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        /**
         * Stopped has no source, Preparing waits on prepareAsync, and Playing and Paused mean a
         * prepared track.
         */
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Action, extra and broadcast names are built from these prefixes; senders and receivers must
     * use the same strings.
     */
    private static final String ACTION = "com.example.musicplayer.audio.action.";
    private static final String EXTRA = "com.example.musicplayer.extra.";
    private static final String BROADCAST = "com.example.musicplayer.broadcast.";

    /**
     * Where, in milliseconds, the next track that is loaded starts. It is used once.
     */
    public int startOffset;
    // When set, a track played again after Stop goes on from where it was stopped
    private boolean resumePlayback;
    /**
     * Recorded by stop, so a later load of the same track resumes at stoppedPosition when
     * resumePlayback is on.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    private MediaPlayer player;
    /**
     * Changed only through setState, so every change is broadcast.
     */
    private State state = State.Stopped;
    /**
     * Read by onPrepared: true starts playback, false leaves the prepared track Paused; pause
     * during Preparing clears it.
     */
    private boolean startWhenPrepared;
    /**
     * Offset for the track being prepared, fixed by load from either the stop point or
     * startOffset.
     */
    private int preparedOffset;
    private Playlist playlist;
    /**
     * Null until the first load; getCurrentItem answers the empty item in its place.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the PLAYER_TYPE extra of bind and start intents, and sent back as an ordinal with
     * each state broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Used while no playlist is set; setRepeatMode writes both this and the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // One player serves the whole service life; tracks are switched with reset, and no other
        // player is ever created.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        readPlayerType(intent);
        // readPlayerType runs first, so a bind intent can also set the player type; each bind gets
        // a new binder around this service.
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            readPlayerType(intent);
            String action = intent.getAction();
            if (getPlayAction().equals(action))
            {
                // -1 when no index is given, which play turns into the current or the first track.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else
            if (getPauseAction().equals(action))
            {
                pause();
            } else
            if (getStopAction().equals(action))
            {
                stop();
            } else
            if (getPrevAction().equals(action))
            {
                if (playlist != null)
                {
                    // A null from the playlist makes load do nothing.
                    load(playlist.previous());
                }
            } else
            if (getNextAction().equals(action))
            {
                if (playlist != null)
                {
                    // Skips pass MANUAL while onCompletion passes AUTOMATIC; the playlist chooses
                    // the next item by that type.
                    load(playlist.next(Playlist.MoveType.MANUAL));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service isn't recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releases the native player; player must not be used after this.
        player.release();
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The track that plays goes on; later moves follow the new list's current index.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback)
    {
        // Read only by load, so a change takes effect at the next load.
        this.resumePlayback = resumePlayback;
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /**
     * True while a track is loaded, playing or paused.
     */
    public boolean isReady()
    {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * True when the current track comes from the network rather than the app's assets.
     */
    public boolean isStreaming()
    {
        return currentItem != null && currentItem.isLink();
    }

    public int getPosition()
    {
        // Only Playing or Paused ask the player; any other state answers -1.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while no track is loaded, and for a live stream, which has no length.
     */
    public int getDuration()
    {
        int duration = isReady() ? player.getDuration() : -1;
        // A length of zero or below, as MediaPlayer gives when it knows none, becomes -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position)
    {
        // Seeking before the track is prepared is skipped, with no broadcast.
        if (isReady())
        {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * The track last loaded, or the empty item when none was.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public Playlist.Mode getPlaylistMode()
    {
        // Without a playlist the mode is reported as SEQUENTIAL.
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's own mode wins once one is set; the field only covers the time before.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * A paused or loading track that is asked for again goes on; any other track is loaded.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
        {
            // With no playlist or an empty one, PLAY does nothing.
            return;
        }
        if (!playlist.isValidIndex(index))
        {
            // E.g. index -1 with a current index of 4 in a 10-track list plays track 4; if the
            // current index is out of range too, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Identity comes from isSameAs (type and uri); while Stopped the track is always loaded
        // anew.
        if (state != State.Stopped && item.isSameAs(currentItem))
        {
            if (state == State.Paused)
            {
                player.start();
                setState(State.Playing);
            } else
            if (state == State.Preparing)
            {
                startWhenPrepared = true;
            }
            // A track already Playing is left as it is.
            return;
        }
        load(item);
    }

    private void load(AudioItem item)
    {
        if (item == null)
        {
            return;
        }
        // E.g. stop at 42000 ms, then play the same track with resumePlayback on: it starts at
        // 42000; any other track starts at startOffset.
        preparedOffset = resumePlayback && item.isSameAs(stoppedItem) ? stoppedPosition : startOffset;
        // Cleared so the offset applies to one load only.
        startOffset = 0;
        // A new load starts on prepare unless pause arrives before onPrepared.
        startWhenPrepared = true;
        currentItem = item;
        // An untitled track shows its uri instead.
        nowPlayingText = item.title.length() > 0 ? item.title : item.uri;
        // reset returns the player to its idle state, the only state in which setDataSource is
        // allowed.
        player.reset();
        // Broadcast order is TRACK_CHANGED, then STATE_CHANGED with Preparing, then
        // NOW_PLAYING_TEXT_CHANGED.
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist != null ? playlist.folder : "";
                // E.g. folder songs and uri a.mp3 open the asset songs/a.mp3; a null or empty
                // folder uses the uri as the whole path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try
                {
                    // The offset and length pick the track out of the packed assets, which the
                    // descriptor alone would not.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    // The player keeps its own handle, so the descriptor is closed as soon as
                    // setDataSource returns.
                    fd.close();
                }
            } else
            {
                player.setDataSource(item.uri);
            }
            // Preparation runs in the background and ends in onPrepared or onError.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException covers the player's IllegalStateException and a bad argument; every
            // such failure ends in fail.
            fail(item);
        }
    }

    private void pause()
    {
        if (state == State.Playing)
        {
            player.pause();
            setState(State.Paused);
        } else
        if (state == State.Preparing)
        {
            // Pause while preparing keeps the load but makes onPrepared stop at Paused.
            startWhenPrepared = false;
        }
    }

    private void stop()
    {
        if (state != State.Stopped)
        {
            stoppedItem = currentItem;
            // While still Preparing there is no position, so a later resume starts at 0.
            stoppedPosition = isReady() ? player.getCurrentPosition() : 0;
            player.reset();
            setState(State.Stopped);
        }
    }

    // Stopped goes out before the error, so the screens keep the error text in the title
    private void fail(AudioItem item)
    {
        player.reset();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        // The message names the title, or the uri for an untitled track.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + (item.title.length() > 0 ? item.title : item.uri));
        sendBroadcast(intent);
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Copied into the playlist so its playerState matches getState.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // Sent as an ordinal; readPlayerType maps it back with a range check.
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void readPlayerType(Intent intent)
    {
        int type = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
        // An out-of-range ordinal is ignored and the last type kept; a missing extra keeps the
        // current type.
        if (type >= 0 && type < PlayerType.values().length)
        {
            playerType = PlayerType.values()[type];
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The seek comes before start, so playback begins at the offset.
        if (preparedOffset > 0)
        {
            mediaPlayer.seekTo(preparedOffset);
        }
        if (startWhenPrepared)
        {
            mediaPlayer.start();
            setState(State.Playing);
        } else
        {
            setState(State.Paused);
        }
    }

    /**
     * Moves on by the playlist's repeat mode and order; with OFF it stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // A null playlist, or a null next item under the playlist's rules, ends playback.
        AudioItem next = playlist != null ? playlist.next(Playlist.MoveType.AUTOMATIC) : null;
        if (next != null)
        {
            load(next);
        } else
        {
            // Cleared so a finished track isn't resumed from its stop point on the next play.
            stoppedItem = null;
            player.reset();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // An error before any load has no item to report, yet the error is still claimed.
        if (currentItem != null)
        {
            fail(currentItem);
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion isn't called
        // after it.
        return true;
    }
}
