/*
 * Shows a playlist of audio tracks with a transport bar (play, pause, prev, next, shuffle, repeat,
 * seek bar) and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio291522_PlaylistManager, whose results come back
 * as broadcasts to PlaylistManagerReceiver and are then synced with the service's playlist.
 * Playback state reaches the screen through AudioServiceReceiver broadcasts and a once-a-second
 * progress runnable, and shuffle and repeat modes are kept in shared preferences and pushed to
 * both playlists. Row context menus set system sounds through a chained write-settings then
 * storage permission flow, fetch track metadata behind managed dialogs, and manage cache entries.
 * onStart binds both services and registers the receivers, and onStop must release exactly those
 * again.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.Manifest;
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
 * Listens to clicks on the transport buttons itself and receives row taps and row context-menu
 * creation from PlaylistAdapter, so one activity instance is the handler for every control on the
 * screen.
 */
public class Audio291522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share values
     * with the permission request codes below, but the two sets travel through separate callbacks
     * and never meet.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes for requestPermissions, also stored in pendingRequestCode and matched again in
     * onRequestPermissionsResult and in the already-granted branch of requestStoragePermission.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Result code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult recognises the return by this value.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no accent has been chosen yet; onCreate then replaces it with
     * ColorNameUtils.getDefaultColor, and share texts use its colour name when no track label is
     * available.
     */
    int accentColor = -1;
    /**
     * Set by onToolbarSwatchReady and painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 in both fields means no ringtone, notification or alarm request is in progress.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColors; the shuffle
     * and repeat indicators pick between them by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called. Together they keep onStart from binding twice and let onStop release
     * a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate both the context menu entries added in onCreateItemContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is forced into the toolbar; when false the share menu item is
     * removed.
     */
    private boolean shareInActionBar = true;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText", restored in onCreate, and
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * True when the playlist is built by the playlist manager service (load, expand, save to JSON)
     * rather than directly from resource arrays in onCreate; it decides the refresh action and the
     * work done in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows. It can be replaced by the service's own instance on connection
     * or by the manager's result on a broadcast, so other code must not hold on to an old
     * reference.
     */
    private Playlist playlist;
    private CacheStateListener cacheObserver;
    /**
     * Taken from the local binder on connection; null until then and set back to null only in
     * onDestroy, so it survives onStop.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; several menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views cached after the first lookup. trackTitleView and seekBar are nulled in onStop so they
     * are looked up again, and a null trackTitleView also tells updateSeekBarState to reload the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshPending;
    /**
     * When true, the next playlist display or service connection starts track 0; onCreate sets it
     * false.
     */
    private boolean pendingFirstLoad;
    /**
     * Flipped on each blinker tick, so the current-time label alternates between hidden and shown
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on the main thread; background task results use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();
    private BlinkTimer statusBlinker;
    /**
     * Created in onCreate and reposted every 1000 ms only while the service reports playing.
     */
    private Runnable progressUpdater;
    private int lastDisplayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChangeRetained;
    /**
     * Null when the refresh item was removed or the menu has not been created yet;
     * startRefreshAnimation then only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is on screen; OK and cancel clear it, and onPrepareDialog
     * fills the dialog only when it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog, read from the live view on save
     * and reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog; each is saved and restored under its own key so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose metadata is being fetched. It is saved as "GettingTrackInfo" and cleared when
     * the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; the progress dialog's cancel and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live-stream URI in isNotLastBadStatus to decide whether metadata must
     * be fetched again. It is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadStatusUri;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each button id maps to one action below; ids that match none are ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this screen's playlist to the service before every play request, so
                    // play always acts on the list shown here.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for index 0.
                    intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves tracks; otherwise only
                // the local cursor moves and the list is redrawn to show the new current row,
                // without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio291522.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.MoveType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio291522.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle here, so a press always
                // switches to the opposite of SEQUENTIAL or back to it.
                if (getPlaylistMode() == Playlist.Mode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
                // mode. For example, a press while ONE_TRACK is active sets ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that count as this screen's parents, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if the permission is now granted and a request is
        // still pending, the chain continues to the storage step; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's, whatever the playback
     * state; it does not check that audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
            (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean rval = true;

        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            boolean handled = true;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 share one flow: on Android M and later without write-settings
                // access, that is asked first; otherwise the storage step runs directly, and
                // setAsSound finishes once permission is held.
                case 1: {
                    if (ringtoneAllowed) {
                        // From Android M on, setting a system sound needs WRITE_SETTINGS before
                        // the storage permission. The two steps are chained through
                        // pendingRequestCode and pendingItemIndex across onActivityResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!canWriteSystemSettings()) {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                            } else {
                                requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                            }
                        } else {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!canWriteSystemSettings()) {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                            } else {
                                requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                            }
                        } else {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!canWriteSystemSettings()) {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemIndex);
                            } else {
                                requestStoragePermission(PERMISSION_REQUEST_ALARM, itemIndex);
                            }
                        } else {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, itemIndex);
                        }
                    }
                    break;
                }

                // Shares the item's label as plain text through a chooser-free ACTION_SEND; with
                // no playlist or no item at that index a toast is shown and nothing is sent.
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String localText = buildTrackLabel(item);
                                // Falls back to a "listening to" text built from the accent colour
                                // name when the label is empty.
                                if (localText.length() == 0) {
                                    localText = getString(
                                        R.string.listening_to,
                                        ColorNameUtils.getColorName(Audio291522.this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, localText);
                            } else {
                                Toast.makeText(Audio291522.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio291522.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start the chosen row through playTrack.
                case 14: {
                    playTrack(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause is sent only when the row is the current track of the playlist the service
                // is holding; for any other row nothing happens.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
                        if (isCurrentTrack) {
                            audioService.startOffset = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
                        if (isCurrentTrack) {
                            audioService.startOffset = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Rewinds a row to 0. For the current track it seeks the service and resets the
                // cached position; for other rows only the cache position is reset, and only when
                // the cache service is bound. The list is redrawn whenever either path ran.
                case 18: {
                    boolean syncCachedState = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemIndex));
                        if (isCurrentTrack) {
                            audioService.startOffset = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
                            }
                            syncCachedState = true;
                        } else if (audioCacheService != null) {
                            syncCachedState = true;
                            audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }

                        if (syncCachedState) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Group 11 downloads a cacheable, non-live item with autoplay on. The bound cache
                // service is called directly; otherwise the same request goes out as a DOWNLOAD
                // intent with the URI and AUTOPLAY true, which also starts the cache service.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.trackType.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                // Same as group 11 but with autoplay off, both in the direct call and in the
                // intent extra.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.trackType.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; while it is not connected the request
                // is dropped.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Only remembers the item and opens the progress dialog; the actual fetch is
                // started by onPrepareDialog when the dialog is shown.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                default: {
                    handled = false;
                    rval = super.onContextItemSelected(menuItem);
                    break;
                }
            }

            // Every matched group reports the event as consumed, even when its own guard skipped
            // the action.
            if (handled) {
                rval = true;
            }
        } else {
            rval = super.onContextItemSelected(menuItem);
        }

        return rval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio291522_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, which
            // onToolbarSwatchReady later finds as the music controls bar.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
          playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
          pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
          pauseButton.setOnClickListener(this);
        }
        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorNameUtils.getDefaultColor(this);
        }

        // Each tick shows or hides the current-time label from blinkVisible and then flips it;
        // since blinkVisible starts false, the first tick hides the label.
        statusBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });


        // Reads the service position each run; -1 means no position and shows "0:00". It reposts
        // itself after 1000 ms only while the service is playing, so the chain ends on its own
        // after pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {

                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

        // True when a metadata fetch or the info dialog was active before recreation; it forces
        // the playlist load below to use an age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before the service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingFirstLoad = false;
        // Only starts work when the manager is not already loading; a load already in progress
        // will report back through PlaylistManagerReceiver.
        if (!Audio291522_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291522_track_types, R.array.Audio291522_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, the age passed when no track info is
                // pending; with track info pending or restored the age passed is 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000 : 0; // reload playlists older than 24 hours
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays, with the saved shuffle and repeat modes applied, and displayed at once.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio291522/playlist_774082_647135_291522";
                Playlist.Builder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio291522_track_files, R.array.Audio291522_track_titles, R.array.Audio291522_track_descriptions, R.array.Audio291522_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.mode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // During a load already in progress, a fresh start recomputes the expandable flag,
            // while a recreated activity keeps the saved one.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291522_track_types, R.array.Audio291522_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio291522_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        // Remembers the display rotation at creation time.
        WindowManager wman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wman.getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 means the colours come from the toolbar theme instead of a supplied colour.
        applyThemeColors(-1);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the URI for
     * link items. For example title "Song", artist "A" and year "2001" gives "Song (A, 2001)".
     * With no title the URI is used alone, and a null item gives an empty name; the result always
     * goes through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
      String trackName = "";

      if (item != null) {
        String trackTitle = item.title;
        if (trackTitle != null && trackTitle.length() > 0) {
          trackName = trackTitle;

          String trackArtist = item.artist;
          String trackAlbum = item.album;
          String trackYear = item.year;

          boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
          boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
          boolean hasYear = trackYear != null && trackYear.length() > 0;

          if (hasArtist || hasAlbum || hasYear) {

            trackName += " (";

            if (hasArtist) {
              trackName += trackArtist;

              if (hasAlbum) {
                trackName += ", " + trackAlbum;
              }

              if (hasYear) {
                trackName += ", " + trackYear;
              }
            } else if (hasAlbum) {
              trackName += trackAlbum;

              if (hasYear) {
                trackName += ", " + trackYear;
              }

            } else if (hasYear) {
              trackName += trackYear;

            }
            trackName += ")";
          }

          if (item.isLink()) {
            if (trackName.length() > 0) {
              trackName += " ";
            }
            trackName += item.uri;
          }
        } else {
          String uri = item.uri;
          if (uri != null && uri.length() > 0) {
            trackName = item.uri;
          }
        }
      }

      return getString(R.string.listening_to, trackName);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(Audio291522.this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(Audio291522.this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(Audio291522.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // dialog, so the next request builds a fresh one. When no task is running, cancel
                // does none of this.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio291522.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the list position first, then asks the manager to rebuild the playlist from
            // the resource arrays.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Prefers the service's now-playing text when it is ready, skipping the no_track
            // placeholder, and appends the URI for link items; otherwise labels the local current
            // item; with nothing at all it uses the accent colour name.
            case R.id.share: {
                String shareLabel = "";
                if (audioService != null && audioService.isReady()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareLabel = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (shareLabel.length() > 0) {
                            shareLabel += " ";
                        }
                        shareLabel += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareLabel = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareLabel.length() == 0) {
                    shareLabel = getString(
                        R.string.listening_to,
                        ColorNameUtils.getColorName(Audio291522.this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareLabel);
                startActivity(intent);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Shuffle items change the mode but leave handled false, so the base class also
            // receives them.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        configChangeRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                // Every section follows one rule: non-empty text shows its heading, divider line
                // and text; empty or null text hides all three.
                if (trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted because the new text has not been laid out yet;
                            // scrolling immediately would be clamped against the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URI differs from
                    // lastBadStatusUri; otherwise the dialog opens at once with no metadata.
                    if (isNotLastBadStatus(item.uri)) {
                        // Kept during the fetch so onSaveInstanceState can store it.
                        pendingTrackItem = item;

                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio291522_StreamInfoListener(this, item));
                        trackInfoTask = fetchTask;

                        fetchTask.execute(item.uri);
                    } else {
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio291522_ShowItemInfo(this, item));
                        }
                    }
                } else {

                    pendingTrackItem = item;

                    MetadataCallback detailsCallback = new Audio291522_TrackDetailsCallback(this, item);

                    // Packaged assets are read from a file descriptor; any other URI is fetched by
                    // RemoteMetadataTask.
                    if (item.isAsset()) {
                        TrackInfoLoader assetLoader = new TrackInfoLoader(detailsCallback);
                        trackInfoTask = assetLoader;

                        try {
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3". A dialog
                            // restored before the list has loaded takes the manager's current list.
                            String uriToPath = item.uri;

                            Playlist owner = (playlist != null) ? playlist : Audio291522_PlaylistManager.getCurrentPlaylist();
                            String playlistFolder = (owner != null) ? owner.folder : null;
                            if ((playlistFolder != null) && !("".equals(playlistFolder))) {
                                uriToPath = playlistFolder + "/" + uriToPath;
                            }

                            // openFd throws for a missing asset and for one stored compressed in
                            // the package, and either case ends in the unavailable message below.
                            AssetFileDescriptor afd = getAssets().openFd(uriToPath);
                            assetLoader.execute(afd);
                        } catch(IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio291522_TrackInfoUnavailable(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(detailsCallback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed on the next main-thread turn.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the live-stream fetch's listener; all UI work is posted to the main thread.
     * showingTrackInfo must be set before showDialog, because onPrepareDialog only fills the view
     * when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        // Cleared at once on the calling thread so a later save does not store a finished fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fields are set before showDialog because onPrepareDialog reads them while
                    // preparing the dialog.
                    setTrackInfoFields(item, meta);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadStatus(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info dialog's saved scroll position, so the next dialog opens at the top.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * TrackMetadata.empty() is compared by identity. With real metadata, the title becomes the item
     * title, two line breaks and the stream's song title, followed by a five-line listener and
     * bitrate block. A nonzero status counts as online.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata meta) {

        if ((meta != null) &&
            (meta != TrackMetadata.empty())) {
            // lineEnd is the platform line separator, so a title "Radio" with song "X" becomes
            // "Radio", two line breaks, then "X".
            String lineEnd = System.getProperty("line.separator");

            if (meta.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineEnd + lineEnd + meta.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = meta.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

            trackInfoShoutcast = status +
                lineEnd +
                getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) +
                lineEnd +
                getString(R.string.metadata_peak_listeners, meta.peakListeners) +
                lineEnd +
                getString(R.string.metadata_max_listeners, meta.maxListeners) +
                lineEnd +
                getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for items that pass through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";

        trackInfoYear = "";

        trackInfoDescription = item.description;

    }


    /**
     * Exactly one of play and pause is visible: pause only when forPlaying is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean forPlaying) {
        boolean isPlaying = forPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
          playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
          pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI, so a live stream without a URI is never fetched; while
     * lastBadStatusUri is null every non-null URI passes.
     */
    private boolean isNotLastBadStatus(String uri) {
        return (uri != null) && !uri.equals(lastBadStatusUri);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(getPlaylistMode() == Playlist.Mode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {
        // The request codes match the PERMISSION_REQUEST_* constants used in
        // requestStoragePermission. For these codes pendingItemIndex holds the playlist item
        // index, not a RingtoneManager type.
        switch (requestCode) {
            // Only the first result is read because exactly one permission is requested per code.
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state, an expandable playlist is reopened from the manager:
        // re-expanded when its status is EXPANDED, reloaded with a 24-hour age when SAVED; any
        // other status leaves it as is.
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio291522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000); // reload playlists older than 24 hours
            }
        }
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the instance is handed on for a configuration change; onPause resets it.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so restoring finds null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadStatusUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // value is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The bind intent carries the START action and a player type of 0.
            Intent intent = new Intent("com.example.musicplayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.musicplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.example.yahabibaalqolbi.app.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so registration stays paired one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.musicplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Not exported from Android 13, so no other app's state broadcast reaches it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioServiceReceiver, filter);
                }
            }
        }

        // Receives the outcome of SetRingtoneService requests started by setAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.musicplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.musicplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Carries the manager's load, save, expand and error results, which
        // PlaylistManagerReceiver turns into a new playlist or spinner changes.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && !Audio291522_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart always binds the cache, so its bind is released even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the title view makes the next updateSeekBarState reload the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * With -1 the active colour comes from the toolbar theme's control colour, and if there is no
     * toolbar theme it keeps its previous value. The inactive colour equals the active one unless
     * the theme supplies a dimmed variant. Transport buttons and time labels get the active
     * colour, the two indicators the inactive one.
     */
    private void applyThemeColors(int toolbarThemeAccentColor) {
        if (toolbarThemeAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(
                this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getControlColor(themedContext);
            }
        } else {
            activeColor = toolbarThemeAccentColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getResourceId(
            this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            boolean inRange = playlist.isValidIndex(itemIndex);
            if (inRange) {
                AudioItem playlistItem = playlist.getItem(itemIndex);

                if (playlistItem != null) {
                    menu.setHeaderTitle(playlistItem.title);

                    menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        boolean rval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tmgr != null) {
                int phoneType = tmgr.getPhoneType();
                if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                    rval = false;
                }
            }
        }
        return rval;
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean rval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rval = Settings.System.canWrite(Audio291522.this);
        }

        return rval;
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent is started, so that step has to come first.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.example.audioapp.Audio291522.PlaylistManager.action.SAVE",
            null, Audio291522.this, Audio291522_PlaylistManager.class);

        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio291522_playlist.json");
        Audio291522_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The manager's answer arrives as a broadcast; on PLAYLIST_NOT_LOADED the receiver falls back
     * to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.example.audioapp.Audio291522.PlaylistManager.action.LOAD",
            null, Audio291522.this, Audio291522_PlaylistManager.class);

        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio291522_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }


    /**
     * Hands other to the service, first carrying over the service's current track and player state
     * when the service holds a matching list. If the service holds a different list that isSameAs
     * other does not accept, the method returns and the service keeps its list.
     */
    private void syncPlaylistWithService(Playlist other) {
        if (audioService != null) {
            if (other != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.validate();
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.isSameAs(other)) {
                            return;
                        }
                        // The service index is kept only when it still points at the service's
                        // current item; otherwise that item is looked up in other by item, then by
                        // URI. For example, if the service plays X and other holds X at 5, other's
                        // index becomes 5; -1 leaves the index unchanged.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            currentIndex = -1;
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                currentIndex = other.indexOf(currentTrack);
                                if (currentIndex == -1) {
                                    currentIndex = other.indexOf(currentTrack.uri);
                                }
                            }
                        }

                        if (other.isValidIndex(currentIndex)) {
                            other.setCurrentIndex(currentIndex);
                        }
                    }

                    other.playerState = audioService.getState();
                }

                audioService.setPlaylist(other);
                audioService.startOffset = 0;
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, then scrolls to
     * the row saved under "listIndex" by savePlaylistState.
     */
    void refreshPlaylistView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio291522));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int pos = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // A pending first load starts track 0 only when the service is stopped, or paused on
            // another playlist, so it does not interrupt playback of this list.
            if (pendingFirstLoad && (playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {

                    playTrack(0);
                }
                pendingFirstLoad = false;
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as a row that is no longer bound, are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the local cursor, then starts the service on that index. The item is read through the
     * adapter, so before the first refreshPlaylistView no adapter exists and nothing plays.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(itemIndex);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.musicplayer.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the cached title view makes updateSeekBarState load the new track's title.
            trackTitleView = null;
            // Without a live binding the play intent is also used to bind, and the seek bar waits
            // for onServiceConnected; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Publishes an empty playlist carrying the name, modes and owner, then asks the manager to
     * fill it from the four resource arrays and save it as JSON. The result returns as
     * PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING, and either one stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.audioapp.Audio291522.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio291522_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio291522/playlist_774082_647135_291522";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.mode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio291522_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291522_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291522_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291522_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291522_track_types);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio291522_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when none is stored; the playlist and
     * service fallbacks below run only when no preferences object is returned.
     */
    private Playlist.Mode getPlaylistMode() {
        Playlist.Mode rval = null;

        SharedPreferences settings =
            getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a Playlist.Mode
            // constant. The fallbacks below apply only when no preferences object is returned.
            String name = settings.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name());
            rval = Playlist.Mode.valueOf(name);
        }

        if (rval == null) {
            if (playlist != null) {
                rval = playlist.mode;
            } else {
                if (audioService != null) {
                    rval = audioService.getPlaylistMode();
                } else {
                    rval = Playlist.Mode.SEQUENTIAL;
                }
            }
        }

        return rval;
    }

    /**
     * Applies the mode to the local playlist, then to the service's. The service list is shuffled
     * only when its order differs from the freshly shuffled local one, so two lists in the same
     * order are not shuffled twice.
     */
    private void setPlaylistMode(Playlist.Mode mode, String message) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);


        SharedPreferences settings =
            getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value right after
                // this call.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with the active colour; every other mode restores the plain shuffle
     * icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.Mode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same scheme as getPlaylistMode, stored under "REPEAT_MODE" in the same preferences file,
     * with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rval = null;

        SharedPreferences settings =
            getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rval = Playlist.RepeatMode.valueOf(name);
        }

        if (rval == null) {
            if (playlist != null) {
                rval = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    rval = audioService.getRepeatMode();
                } else {
                    rval = Playlist.RepeatMode.OFF;
                }
            }
        }

        return rval;
    }

    /**
     * Sets the mode on the service through its own setter and on the local playlist's field,
     * updates the indicator and stores the name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings =
            getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive colour; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row, as in an empty list)
     * stored as 0, plus the player state name and current index, in this activity's private
     * preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == -1) {
                listPos = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());

                        int currentTrackPosition = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackPosition);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Requires mounted external storage, a valid index and a non-live item; ringtones are also
     * refused on devices without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type, and each refusal shows its own toast.
     */
    private void setAsSound(int itemIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio291522.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio291522.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.musicplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.musicplayer.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio291522.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio291522.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio291522.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only records the request
     * in refreshPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears a pending request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshPending = false;
    }

    /**
     * Null or empty messages are ignored; the first call creates the shared toast with an empty
     * text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the request before asking, so onActivityResult can resume it after the settings
     * screen. OK opens the write-settings screen for this package; cancel, the negative button or
     * dismissal drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));

                            startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);

                            break;
                        }

                        case Dialog.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Remembers the request and then either acts at once, when storage access is already granted,
     * or asks for it. When it asks, the answer arrives in onRequestPermissionsResult, which reads
     * the item index back from pendingItemIndex.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale is due, the request is asked for only after the user confirms;
                // pendingRequestCode still holds requestCode at that point.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio291522.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }

                                case Dialog.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }

                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(Audio291522.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already granted, so the action runs now and the pending request is cleared right
            // after.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_NOTIFICATION: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_ALARM: {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     */
    private String getSoundTypeName(int type) {
        String rval;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                rval = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                rval = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                rval = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return rval;
    }

    /**
     * Looks up the seek bar afresh on each call and, while the service holds this playlist and is
     * ready, sets its range, position, time labels and title, starting the progress runnable when
     * playing.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaylistPlaying = false;
            if (audioService != null) {
                isPlaylistPlaying = isCurrentPlaylistPlaying();
            }
            // The bar accepts input only while the service holds this playlist. Its maximum is the
            // track duration, the same unit as the positions passed to TimeFormatter.
            if (isPlaylistPlaying) {
                seekBar.setEnabled(true);

                if (audioService.isReady()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // The title is reloaded only when the cached title view was cleared, as
                        // playTrack and onStop do.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 is shown as "0:00".
                    int maxDuration = audioService.getDuration();
                    if (maxDuration != -1) {
                        setTotalTime(TimeFormatter.format(maxDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Installs a new listener on every call, replacing the previous one. Only user
                // drags seek, and only while the service holds this playlist; the time label
                // follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and playback state;
     * doInBackground returns whether anything changed and onPostExecute redraws the list on the
     * main thread. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio291522 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params_) {
            boolean shouldRefresh = false;
            if ((activity.playlist != null) &&
                (activity.audioCacheService != null)) {
                // Read once per run. With keepDownloaded false, every downloaded entry loses its
                // downloaded flag below.
                boolean keepDownloaded = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean useCurrentTrackForSync =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row here counts as current.
                    AudioItem currentTrack = useCurrentTrackForSync
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while caching is enabled and
                                    // the file at the cache path still exists.
                                    boolean keepFlag = keepDownloaded &&
                                        activity.audioCacheService != null &&
                                        uri != null &&
                                        uri.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(uri)).exists();

                                    if (!keepFlag) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        shouldRefresh = true;
                                    }
                                }

                                CacheItem.Status cacheState = cacheItem.status;

                                // Queued entries are downloaded without autoplay when
                                // auto-download is on; a PLAYING or STREAMING entry that is not
                                // the service's current track is reset to STOPPED.
                                if (autoDownload &&
                                    (cacheState == CacheItem.Status.QUEUED)) {
                                    if (trackItem.isCacheable()) {
                                        if (!trackItem.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(trackItem.uri, false, false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING) ||
                                    (cacheState == CacheItem.Status.STREAMING)) {
                                    if (!((useCurrentTrackForSync) && (isCurrentTrack))) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        shouldRefresh = true;
                                    }
                                }
                            }

                            // Runs outside the cache lookup, so the current track's status is set
                            // from the service state even when the cache holds no entry for it
                            // yet.
                            if (useCurrentTrackForSync) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                            shouldRefresh = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                            shouldRefresh = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                        shouldRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag check runs.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean keepFlag = keepDownloaded &&
                                        activity.audioCacheService != null &&
                                        uri != null &&
                                        uri.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(uri)).exists();

                                    if (!keepFlag) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        shouldRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return shouldRefresh;
        }

        @Override
        protected final void onPostExecute(Object result_) {
            Boolean result = (Boolean) result_;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so broadcasts about
     * another screen's list leave these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.example.musicplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.example.musicplayer.extra.STATE");

                    // Enum valueOf throws for a missing or unknown state name.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar, buttons and blinking, and blanks the title
                        // unless it already shows the no_track placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        }

                        // Playing re-reads range and position through updateSeekBarState, which
                        // also restarts the progress runnable.
                        case Playing: {
                            updateSeekBarState();
                            updatePlayPauseButtons(true);

                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused starts blinking the current time instead of moving it.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;
                        }
                    }

                    // The list is redrawn after every state change so row indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.musicplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int pos = intent.getIntExtra("com.example.musicplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.example.musicplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.musicplayer.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track placeholder; while the service is stopped
                    // and a real title is shown, the new text is replaced by an empty string.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if (audioService != null) {

                            if ((audioService.getState() == AudioService.State.Stopped) &&
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.example.musicplayer.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.example.musicplayer.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.musicplayer.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.example.musicplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.musicplayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the one on screen, and
     * a failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isCurrentPlaylist = false;
            Playlist currentServicePlaylist = null;
            String action = intent.getAction();
            if ("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service held the old playlist, or none, is decided before the
                // playlist field is replaced. It can only be true inside this null check, so
                // audioService is non-null whenever it is used below.
                if (audioService != null) {
                    currentServicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (currentServicePlaylist == null) || currentServicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio291522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes the stored modes, is synced with the service, shown, and
                    // saved back through savePlaylistFile.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylistFile();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateSeekBarState();

                    if (audioService != null) {
                        // If the service is paused on this playlist, the time label starts
                        // blinking as it would after a Paused broadcast.
                        if (isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, without saving the file or refreshing the seek bar; the
                // spinner stops whether or not a playlist arrived.
                if (audioService != null) {
                    currentServicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (currentServicePlaylist == null) || currentServicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio291522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.example.audioapp.Audio291522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On connection a non-empty service playlist that isSameAs ours replaces ours, so both point
     * at one shared instance; an empty or missing one receives ours; a different non-empty one is
     * left alone. Indicators are refreshed last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder exposes the service through serviceRef.
            LocalServiceBinder binder = (LocalServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateSeekBarState();

            if (audioService != null) {
                // A service already paused at connection time starts the blinker at once, since no
                // Paused broadcast will come for that state.
                if (audioService.getState() == AudioService.State.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;

                            audioService.startOffset = 0;
                            audioService.setResumePlayback(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setResumePlayback(false);
                    }

                    if (pendingFirstLoad) {
                        playTrack(0);
                        pendingFirstLoad = false;
                    }
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service loads this screen's own cache file, so each playlist screen
     * keeps separate cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            LocalServiceBinder binder = (LocalServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.loadCache("Audio291522_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
}
