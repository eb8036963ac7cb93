package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so the adapter reports a tapped or long-pressed position and every
 * action is resolved here against the playlist field.
 */
public class Audio291503
    extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour last received from onToolbarSwatchReady, also painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved under
     * StatusText and compared with the no_track string by the stop and now-playing handlers.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onStop unbinds without clearing it, so a
     * stale reference can remain while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and cleared in onStop, so at most one registration
     * exists at a time; the other two receivers follow the same pattern.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cache connection and disconnect or onStop; onStart uses it to avoid a second
     * bind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A cache reconciliation task; onStop cancels it and clears the field so a finished or
     * cancelled task is never reused.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated view inside the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved on recreation and reapplied after
     * the dialog is laid out, reset to 0 when new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are filled by fillTrackInfo, rendered section by section in
     * onPrepareDialog and saved and restored through the instance bundle, so the dialog survives
     * recreation without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is saved as a parcelable, so after recreation
     * dialog 3 is prepared again and the fetch restarts for the same item. Cleared when the result
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be written off the main thread by the fetch path; a live stream
     * whose uri equals it is shown from the item alone without a fetch.
     */
    volatile String lastBadStatusUri;
    /**
     * Whether the resource arrays describe a list that must be expanded by the manager service; it
     * decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of refreshList and onServiceConnected that runs with both a playlist
     * and a service starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean autoplayPending;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu starts the spinner and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable lists, and
     * otherwise the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; cleared by its OK button or by cancelling it,
     * saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list; it may be replaced by the service's own instance or by a list from the
     * manager service, and may be null until a load finishes.
     */
    private Playlist playlist;
    private CacheStateListener cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with the default colour, whose name is used in share
     * text when no track text is available.
     */
    int themeColor = -1;
    /**
     * -1 means no pending request. The pair carries the chosen action (1 ringtone, 2 notification,
     * 3 alarm) and the track position across permission dialogs and system screens.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused so rapid messages replace one another instead of
     * queuing.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls; applyThemeColors replaces both colours from the theme or the
     * toolbar swatch.
     */
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound means the audio connection is live; serviceStarted means a bind has been
     * issued, possibly not yet connected. onStop unbinds if either is set, so a pending bind is
     * also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These five switches gate the context menu entries, the matching actions in
     * onContextItemSelected, and whether share appears as a toolbar action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * State toggled by the blinker; the next tick shows the label when true and hides it when
     * false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int displayRotation = -1;

    /**
     * Connection for the audio playback service; it reconciles the activity's list with the one
     * the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a LocalServiceBinder whose serviceRef holds the service instance
            // itself, so calls go directly to the object in this process.
            audioService = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times and title in line with whatever the service is already
            // doing before any new track is started.
            updateSeekBar();
            // A service left paused by an earlier screen starts the time label blinking at once.
            if (audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }
            // Three cases follow. If the service holds a non-empty list with the same identity,
            // the activity adopts the service's instance so both share one current index and mode.
            // If the service holds no list or an empty one, the activity's list is pushed to it.
            // If it holds a different non-empty list, nothing is changed, so playback started from
            // another list keeps running.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Playback will start from the beginning of a track and will not resume an
                        // earlier position automatically.
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        // The adapter is pointed at the adopted instance so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                }
                // Autoplay waits until the service is known, because playTrackAt needs it to start
                // anything.
                if (autoplayPending)
                {
                    playTrackAt(0);
                    autoplayPending = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the saved preferences once the
            // service is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it asks the service to use this screen's own
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio291503_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The observer belongs to the old cache connection, so it is dropped together with it.
            cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is found lazily elsewhere, so ticks before the lookup do nothing.
            if (currentTimeView != null)
            {
                // INVISIBLE keeps the label's space, so the row
                // does not shift while blinking.
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each change, so successive ticks alternate hidden and shown;
                // stopBlinking forces it visible again.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label once a second. It reschedules itself only while
     * the service reports playing, so a pause or stop ends the loop and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and the label then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar view, so the callback runs on the UI thread.
                        seekBar.postDelayed(Audio291503.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's per-uri records in line with the files on
     * disk and the service's playback state, then asks the adapter to redraw if anything changed.
     * It reads the activity's playlist and both services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio291503 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever a cache record is modified; onPostExecute redraws only then.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per pass so every track in the loop is judged by the
                // same values.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service is playing another list, a placeholder item stands in for
                    // the current track, so every track is treated as not current and the
                    // playback-state branch at the end of the loop is skipped.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation on each step so onStop can end a long pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded loses its flag when caching is turned
                                // off or its file no longer exists. Example: with caching
                                // disabled, every downloaded track in the list is unflagged on
                                // this pass.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(uri)))
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // With auto-download on, a queued track starts downloading unless
                                // it is a live stream or not cacheable.
                                if (autoDownload && state == CacheItem.Status.QUEUED)
                                {
                                    if (track.isCacheable() && !track.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped track is left as the earlier
                            // checks set it.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCached(uri)))
                            {
                                activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            // Boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after the pass; a cancelled task or an unchanged pass leaves the
         * list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for a track: title followed by whichever of artist, album and
     * year are non-empty, in that order, in parentheses and comma separated, then the uri for link
     * items. Example: title T, artist A, no album, year Y gives "T (A, Y)"; an item with no title
     * is described by its uri alone.
     */
    private String describeTrack(AudioItem audioitem)
    {
        String description;
        if (audioitem != null)
        {
            description = audioitem.title;
            if (description != null && description.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                } else
                {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                } else
                {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                } else
                {
                    hasYear = false;
                }
                // The parenthesised part is added only when at least one of the three fields has
                // text, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = description + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (hasYear)
                    {
                        details = details + year;
                    }
                    description = details + ")";
                }
                // Link items also carry their uri so the shared text lets the receiver open the
                // track.
                if (audioitem.isLink())
                {
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + audioitem.uri;
                }
            } else
            {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = audioitem.uri;
                } else
                {
                    description = "";
                }
            }
        } else
        {
            description = "";
        }
        // The description is inserted into the listening_to format string.
        return getString(R.string.listening_to, new Object[] {
            description
        });
    }

    // Asks for storage permission if needed, then sets the track as ringtone, notification or alarm sound
    private void saveWithPermission(int type, int track)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can resume the same
        // action after the asynchronous permission flow.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // Any result other than PERMISSION_GRANTED means storage access must be asked for
        // first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for an explanation first after an earlier denial; the request
            // itself is made only if the user accepts it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // Any button but the positive one, or
                        // cancelling, drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type (1, 2 or 3) is used as the request code, and
                            // onRequestPermissionsResult maps that code back to the ringtone type.
                            ActivityCompat.requestPermissions(Audio291503.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else
            {
                // Without an explanation the request goes out at once, again with the action type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        } else
        {
            // Permission is already held, so the track is handed straight to setTrackAs; a type
            // other than 1, 2 or 3 does nothing.
            switch (type)
            {
            case 1:
                setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAs(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // The action is complete here, so the pending pair is cleared to stop any later
            // callback from repeating it.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON list, passing the given maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver expand the list from resources instead.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.LOAD", null, this, Audio291503_PlaylistManager.class);
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME", "Audio291503_playlist.json");
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a fetched stream status into the dialog fields. With real metadata the song title goes
     * two line breaks under the item title, and a block lists online or offline (status non-zero
     * means online), current and unique listeners, peak, maximum and bitrate. Example: item "R"
     * playing song "S" gives a title of R, a blank line, then S.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // The empty metadata instance is compared by identity, so it is handled as no metadata:
        // the title is the item's and the status block is empty.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections for
        // fetched stream info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch for the pending item finishes; the task and pending item are cleared
     * first so a recreation no longer restarts the fetch. The dialog swap is posted to the
     * main-thread handler because the caller may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not dismissed, so a later showDialog(3)
                    // builds a new one; dialog 2 then opens scrolled to the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStatus(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info dialog's saved scroll position, so the next dialog opens at the top.
     */
    void resetTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE tints the button with the active control colour and keeps its current image; every
     * other mode restores the shuffle image with the dimmer inactive tint.
     */
    private void updateShuffleIndicator(Playlist.Mode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, saves the mode under PLAYLIST_MODE and shows the message when one is given. Menu
     * callers pass null, which shows no toast.
     */
    private void setPlaylistMode(Playlist.Mode mode, String message)
    {
        if (playlist != null)
        {
            playlist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.mode = mode;
            // The service's list is reshuffled only when its order differs from the activity's
            // list or there is no activity list, so a list already matching the freshly shuffled
            // one is not shuffled a second time.
            if (mode == Playlist.Mode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getPlaylistMode reads the new
        // value right away.
        SharedPreferences preferences = getSharedPreferences("com.example.musicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat image dimmed, ONE_TRACK the repeat-one image in the active
     * colour, and ALL_TRACKS the plain image in the active colour; an unexpected value falls back
     * to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's list, redraws the indicator and
     * saves it under REPEAT_MODE, so getRepeatMode and the menu checkmarks read it back. A null
     * message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.example.musicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; the cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing this activity's own list. Otherwise play shows. Exactly one
     * of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist())
        {
            showPause = true;
        } else
        {
            showPause = false;
        }
        // Each button is looked up once and cached, because the controls may not be inflated when
        // the fields are first read.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the file at the
     * service's path for that uri exists.
     */
    private boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * null is never new. Any other value is new unless it equals lastBadStatusUri.
     */
    private boolean isNotLastBadStatus(String uri)
    {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    // Sends the user to the system screen that grants permission to modify system settings
    private void requestWriteSettings(int type, int track)
    {
        // Saved before the dialog so onActivityResult knows what to resume.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the service's current
     * track and state. If the service's list differs from the activity's list and is not the same
     * identity as the new one, nothing is pushed; otherwise the new list is pushed with its start
     * offset reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service list's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri; an index of -1 leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playing, paused or stopped state, which
                // saveListPosition later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one.
     */
    private void showToast(String message)
    {
        // Empty or null messages are ignored, so callers can pass an optional text directly.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the active colour for the control bar, derives a dimmer inactive colour from the
     * toolbar theme, and tints every control. Passing -1 takes the active colour from the toolbar
     * theme; if that theme is missing the previous colour stays.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                controlColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else
        {
            controlColor = color;
        }
        // The inactive colour starts equal to the active one and is dimmed only when a toolbar
        // theme exists.
        inactiveColor = controlColor;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateModeIndicators later gives the
        // active colour to whichever mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the position is valid, that the track is not a
     * live stream and, for ringtones only, that the device has a phone radio, then hands the item,
     * its folder and the ringtone type to SetRingtoneService. Each failed check shows its own long
     * toast.
     */
    private void setTrackAs(int position, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The work is done by a started service, so it continues if this screen
                        // goes away; its outcome is broadcast as RINGTONE_SET or ERROR.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.musicplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        // Looked up lazily and cached; onStop does not clear this view.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position current in the activity's list and, when the adapter has a row there and the
     * service is known, pushes the list and starts that track. A missing service only moves the
     * list's index.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);
            // startService comes before bindService, so the service keeps running after this
            // activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar refresh the title, since it only
            // sets the title when the view field is null.
            trackTitleView = null;
            // The service field can remain set after onStop unbinds, so the bind state is checked
            // separately; a fresh bind runs onServiceConnected, which updates the seek bar itself.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event" by lowercasing the screen type.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws, and
     * every call here passes one of the three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The text is stored before the view check, so a title set before the controls exist is still
     * saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The builder-built list is handed to the manager through its static setCurrentPlaylist before the
     * EXPAND intent starts, and it is expanded from the resource arrays. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        // The application context ties the request to the app rather than to this activity
        // instance.
        Intent intent = new Intent("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291503_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio291503/playlist_774082_647135_291503";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.mode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Only resource ids travel in the intent, so the list's name, modes and owner go through
        // the manager's static slot, which must be filled before the service starts.
        Audio291503_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291503_track_files);
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291503_track_titles);
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291503_track_descriptions);
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291503_track_types);
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME", "Audio291503_playlist.json");
        // The expanded list is saved to the JSON file, so the next launch can load it instead of
        // expanding again.
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the activity's list in the recycler, restores the saved scroll position and, if
     * autoplay is pending and a service exists, starts track 0 when the service is stopped or is
     * paused on another list.
     */
    void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and afterwards only given the new list, so the recycler
            // keeps its adapter across reloads.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291503));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's private file, separate from the shared
            // "com.example.musicplayer.AudioActivity" file that holds the modes. The saved index
            // comes from saveListPosition.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoplayPending && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrackAt(0);
                }
                // Cleared whether or not playback started, so autoplay is tried at most once per
                // request.
                autoplayPending = false;
            }
        }
    }

    /**
     * The saved REPEAT_MODE preference wins, defaulting to OFF. Enum.valueOf throws on an unknown
     * stored name and never returns null, so the fallbacks to the list, the service and OFF run
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.example.musicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.Mode getPlaylistMode()
    {
        Playlist.Mode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.example.musicplayer.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            mode = Playlist.Mode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.mode;
            } else
            if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            } else
            {
                mode = Playlist.Mode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, used by refreshList to restore the scroll, plus the
     * list's player state and current index. When no row is fully visible the layout manager
     * reports -1, which is stored as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so a refresh started right after reads the new
                    // position.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list with the same identity as the activity's, whether
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the label visible after stopping, in case the blinker last hid it.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as having a phone radio.
     */
    private boolean hasCellularNetwork()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu has not been built yet the refresh item is null, so the request is
     * stored for onCreateOptionsMenu instead.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request in both cases, so a menu built later shows no spinner.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar at 0 and the label at 0:00 after a stop.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
     * while the service holds this screen's list; then, if the service is ready, it takes the
     * duration as its maximum, shows position and total time (0:00 for -1), and restarts the
     * once-a-second updater while playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isReady())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Sets the title only when the cached title view is null, which holds after
                    // onStop or playTrackAt cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags, and only when the service holds this list; otherwise
                // the drag merely changes the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the activity's list to the JSON file through the manager service, filling its static
     * slot before starting it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.SAVE", null, this, Audio291503_PlaylistManager.class);
        intent.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME", "Audio291503_playlist.json");
        Audio291503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Both indicators are read from the saved preferences, not from the list or service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as the -1 of a recycled row, is ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected decodes. The ringtone entry is left out on devices without a phone
     * radio, matching the check in setTrackAs.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position gets no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularNetwork())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio291503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. If the permission is now held and an
     * action is pending, it continues into the storage permission check; otherwise the pending
     * action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    saveWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; ids it does not know do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play pushes the activity's list and starts its current index (0 without a
                    // list), so pressing play while another list plays switches the service to
                    // this one.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if (id == R.id.prev)
            {
                // If the service holds this list, previous and next go to the service; otherwise
                // only the activity's cursor moves and the rows redraw, and nothing starts
                // playing.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.next(Playlist.MoveType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
                if (getPlaylistMode() == Playlist.Mode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row position; an item id of -1 or an
     * unknown group goes to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (menuitem.getGroupId())
            {
            // Sound actions need the write-settings permission first, then storage through
            // saveWithPermission; a disabled action does nothing.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;

            // Shares the track's description as plain text, falling back to the theme colour's
            // name when it is empty.
            case 4:
                if (shareEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String description = describeTrack(track);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, ColorNameUtils.getColorName(this, themeColor))
                                    : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
            // starts the fetch for pendingTrackInfo.
            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        track.trackType.isLiveStream();
                        pendingTrackInfo = track;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and plays it when done, through the connected cache service or,
            // when it is not bound, through a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", track.uri);
                            intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Like the previous group but downloads only, with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", track.uri);
                        intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            // Cancelling needs the connected cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of this list inside the
            // service.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.startOffset = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restarts a track from zero: the service's current track is also sought to 0, while
            // any other track only has its saved cache position reset; rows redraw when something
            // changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else
                    if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the connected service or, when not bound, through a
            // DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(track.uri);
                            break;
                        }
                        Intent intent = new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the recycler, restores saved state,
     * then either starts loading the list, builds it from resources, or joins a load already under
     * way; finally it loads the banner and applies theme colours.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio291503_activity_title);
        // The control row is inflated before the buttons are looked up, because they live inside
        // it. An inflated id of NO_ID leaves the inflated root's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // A fixed-size recycler with a vertical linear layout manager, kept in a field for saving
        // and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
        {
            themeColor = ColorNameUtils.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadStatusUri = bundle.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info must be restored when a fetch was pending or the dialog was showing at
            // the time of saving.
            restoringTrackInfo = pendingTrackInfo != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        autoplayPending = false;
        // If the manager is not already loading, an expandable list is requested from the saved
        // file with a one-day maximum age (86400000 ms), or with 0 when track info is showing or
        // being restored; a plain list is built from the resource arrays at once and shown.
        if (!Audio291503_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291503_track_types, R.array.Audio291503_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio291503/playlist_774082_647135_291503";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio291503_track_files, R.array.Audio291503_track_titles, R.array.Audio291503_track_descriptions, R.array.Audio291503_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.mode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else
        {
            // A load is already running, so no new request is made; after a fresh start the flags
            // are computed again, and the spinner is shown if an expansion is in progress.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio291503_track_types, R.array.Audio291503_track_files);
            }
            if (Audio291503_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Fills the banner slot in the layout.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Theme colours first; onToolbarSwatchReady may replace them later with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose OK button and cancel clear showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling while no fetch is running does nothing; otherwise the task is
                    // cancelled, the pending item dropped and the dialog removed so the next
                    // request builds a new one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The refresh item exists only when needRefreshAction is set. A spinner requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share belongs in the toolbar it is always shown as an icon action; otherwise it is
        // removed from the menu.
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested earlier is
        // started now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference so later callbacks see it as gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handled items return true; the shuffle items return false, so the superclass also receives
     * them after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position before expanding, so refreshList can restore it when the
        // expanded list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat mode changes from the menu need a loaded list and show no toast.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Prefers the service's now-playing text (ignored when it equals no_track), adding the uri
        // for link items; with no ready service it describes the activity's current item, and with
        // no text at all it uses the theme colour's name.
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.isReady())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isLink())
                {
                    if (shareText.length() > 0)
                    {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + current.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            String text = shareText.length() == 0
                    ? getString(R.string.listening_to, ColorNameUtils.getColorName(this, themeColor))
                    : shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.Mode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saves the scroll position, player state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, so it fills dialog 2 with the stored fields or
     * starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section has a heading, a divider line and a text view; a section with an empty
            // value has all three hidden, and the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    } else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog is laid out, because
                            // scrolling before layout has no effect; only the description section
                            // restores the saved scroll.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == 3)
        {
            // Starts the fetch for the item chosen from the context menu. A fetched stream status
            // reaches showTrackInfo through the StreamInfoListener, a file's details are shown by the
            // TrackDetailsCallback and a known-bad stream's item alone by ShowItemInfo, each swapping
            // this progress dialog for dialog 2; TrackInfoUnavailable reports an asset that cannot
            // be opened.
            final AudioItem track = pendingTrackInfo;
            if (track != null)
            {
                if (track.trackType.isLiveStream())
                {
                    // A live stream is fetched only when its uri differs from lastBadStatusUri. Otherwise
                    // it is shown at once from the item alone.
                    if (isNotLastBadStatus(track.uri))
                    {
                        pendingTrackInfo = track;
                        MetadataFetchTask.Listener streamCallback = new Audio291503_StreamInfoListener(this, track);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamCallback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] {
                            track.uri
                        });
                    } else
                    {
                        pendingTrackInfo = null;
                        if (handler != null)
                        {
                            handler.post(new Audio291503_ShowItemInfo(this, track));
                        }
                    }
                } else
                {
                    pendingTrackInfo = track;
                    MetadataCallback fileCallback = new Audio291503_TrackDetailsCallback(this, track);
                    // Asset tracks are read from the app's assets, under the list's folder when it
                    // has one; other tracks go through the remote metadata task.
                    if (track.isAsset())
                    {
                        TrackInfoLoader loader = new TrackInfoLoader(fileCallback);
                        trackInfoTask = loader;
                        try
                        {
                            String fileName = track.uri;
                            String folder = playlist.folder;
                            // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; an empty or null
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            loader.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Audio291503_TrackInfoUnavailable(this));
                            }
                        }
                    } else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {
                            track.uri
                        });
                    }
                }
            } else
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the checked shuffle and repeat submenu items from the saved preferences each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode)
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the action types sent by saveWithPermission; on a grant the
     * pending track is set as ringtone, notification or alarm sound, and on a denial nothing
     * happens. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable lists, coming back to the screen re-expands the list if the manager's last
     * status was EXPANDED, or reloads it with a one-day maximum age if it was SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playliststatus = Audio291503_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sets the flag when the activity hands over a non-configuration instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back under the same keys. The info dialog's scroll
     * position is taken live from its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfo != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadStatusUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start with a START action and player type 0; binding alone
     * does not start playback. It also binds the cache service and registers the three receivers,
     * each only if not already registered.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent intent = new Intent("com.example.musicplayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding is guarded by the connected flag, while onStop unbinds unconditionally.
        if (!cacheBound)
        {
            bindService(new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Not exported from Android 13, so no other app's state broadcast reaches it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }
                else
                {
                    registerReceiver(audioReceiver, filter);
                }
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicplayer.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls now; if the service is not connected yet, onServiceConnected
        // refreshes them again.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, releases
     * both binds and all receivers, and clears the cached title and seek bar views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio291503_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that has not connected yet is released too.
        if (serviceBound || serviceStarted)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // onStart always binds the cache, so its bind is released even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch colour, leaving the bar as it is; the foreground colour
     * goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.example.musicplayer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.musicplayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager service. A loaded or expanded list replaces the activity's list, takes
     * the saved modes, is synced with the service and shown; NOT_LOADED falls back to expanding
     * from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean pushToService = true;
            String action = intent.getAction();
            if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced: the service is not given the list when
                // there is none, or when it holds a different list, so playback from another list
                // is not interrupted.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    pushToService = false;
                }
                // The saved modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode mode = getPlaylistMode();
                Playlist loaded = Audio291503_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded list is saved back to the file.
                    savePlaylist();
                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateSeekBar();
                    // Paused playback of this list starts the label blinking again after the
                    // reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            } else
            if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else
            if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode mode = getPlaylistMode();
                Playlist expanded = Audio291503_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner stops once the expanded list has arrived, whether or not the manager
                // returned one.
                hideRefreshAction();
            } else
            if (!"com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string is turned back into the enum; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playback broadcasts only while the service holds this screen's list, so events from
     * another list's playback leave the controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.example.musicplayer.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.example.musicplayer.extra.STATE");
                    intent.getIntExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title, the pause button and a zeroed bar; Stopped
                    // resets the bar, shows play and clears a shown title; Playing restarts the
                    // progress updates; Paused shows play and blinks the time.
                    switch (AudioService.State.valueOf(state))
                    {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    // Every state change redraws the rows so their playing markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if ("com.example.musicplayer.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The broadcast carries the new position, which moves the bar and the
                        // label without asking the service.
                        int position = intent.getIntExtra("com.example.musicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else
                if ("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.example.musicplayer.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and a real title is shown, so a stopped player shows no
                    // stale title.
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    } else
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else
                if (!"com.example.musicplayer.broadcast.TRACK_CHANGED".equals(action)
                        && "com.example.musicplayer.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; an error without a message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.example.musicplayer.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

}
