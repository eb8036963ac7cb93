/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every step records a PlaylistStatus in a field and in
 * private SharedPreferences, so the static helpers can answer status queries from any
 * ContextWrapper without a service instance. A playlist that is loaded or expanded goes into a
 * static field, and later EXPAND and SAVE requests read it from there. A CANCEL request is handled
 * in onStartCommand on the main thread. It sets flags and cancel states that the worker checks
 * only between its steps.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291522_PlaylistManager extends IntentService {
    /**
     * Holds the playlist shared between requests. Only a successful LOAD or EXPAND sets it here,
     * and EXPAND uses it as its source and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;   
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. This code sets cancelled only to true
     * and never resets it during the instance's life.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the stored status. broadcastError reads this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when no status has been stored yet. Only setStatus writes the key, and it
     * stores an enum name(), so valueOf gets back the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper parentContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = parentContext.getSharedPreferences("com.example.audioapp.Audio291522.PlaylistManager", MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper parentContext) {
        return getStatus(parentContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving. A caller that checks either
     * one during an expand therefore gets true.
     */
    static boolean isLoading(ContextWrapper parentContext) {
        PlaylistStatus status = getStatus(parentContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper parentContext) {
        PlaylistStatus status = getStatus(parentContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio291522_PlaylistManager() {
        super("Audio291522_PlaylistManager");
    }

    /**
     * The extra carries the current status name so receivers can tell which failure happened. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.ERROR");
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastErrorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        if (id != null) broadcastErrorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is fresh enough. In
     * each case setStatus records why, so the caller can report it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long now;
        long lastSaved;
        long age;

        // Kept in a field rather than a local so that CANCEL or onDestroy can mark this file
        // cancelled while the worker is using it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // began.
                now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // On a cancelled load, the status stays as the caller set it; a failed one is
                // ERROR_LOADING. Both return null.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    lastSaved = playlistFile.lastModified;
                    age = now - lastSaved;
                    // A maxAge of zero or less turns the age check off. A negative age, meaning
                    // the file is dated after now, counts as stale. Example: with the default
                    // maxAge of 86,400,000 ms, a file saved 25 hours earlier has an age of
                    // 90,000,000, so the result is STALE and the file is never read.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.audioapp.Audio291522.PlaylistManager.action.LOAD".equals(action)) {
                String filename;
                long maxAge;
                Playlist playlist;
                Intent broadcastIntent;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to one day.
                maxAge = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    
                    // A cancel from the flag, the file or an expander overrides the result. Even a
                    // playlist that was read successfully is then dropped and reported as
                    // CANCELLED_LOADING.
                    if (! cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // This covers STALE, NOT_FOUND and ERROR_LOADING, and also the case
                            // where the status is still LOADING after a cancelled file. The STATUS
                            // extra is what tells receivers which one it was.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.example.audioapp.Audio291522.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                String id = null;
                String filename;
                boolean saveAfterExpanding = false;
                Playlist source;

                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that the whole expand works from one source, even if the
                // static field is replaced meanwhile.
                source = currentPlaylist;
                if (source != null) {
                    id = source.id;
                    int filesID = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesID = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saving can still be requested.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (! "".equals(filename)) saveAfterExpanding = intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        if (source != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field so CANCEL and onDestroy can cancel it. The
                                // new playlist takes its id and name from the source through this
                                // constructor, and the other metadata is copied over below.
                                expander = new Playlist.Expander(source.id, source.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesID);
                                    String[] titles = res.getStringArray(titlesID);
                                    String[] descriptions = res.getStringArray(descriptionsID);
                                    String[] trackTypes = res.getStringArray(tracktypesID);
                                    expander.description = source.description;
                                    expander.imageUrl = source.imageUrl;
                                    expander.author = source.author;
                                    expander.category = source.category;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                                }
                            }
                        }

                        // A cancel that arrives during the expand is detected only after it returns.
                        if (cancelled || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            if (playlist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the current one before the
                                    // broadcast is sent, so receivers that call getCurrentPlaylist
                                    // see the new one.
                                    setCurrentPlaylist(playlist);
                                    broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    sendBroadcast(broadcastIntent);
                                }
                                // The save runs after the EXPANDED broadcast, so the status then
                                // moves on to SAVING and then to SAVED or ERROR_SAVING.
                                if (saveAfterExpanding) savePlaylist(playlist, filename);
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, id);
                            }
                        }
                    }
                    
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.audioapp.Audio291522.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current at this moment. savePlaylist sets SAVING
                // again before writing.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.audioapp.Audio291522.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and writes nothing.
     * Otherwise the outcome is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the write
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcastIntent;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field like the load file. onDestroy leaves it alone while the status
            // is SAVING, but a CANCEL request still marks it cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audioapp.Audio291522.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The field is updated first, then the preferences. commit writes synchronously, so a
     * getStatus call from another component after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus statusValue) {
        SharedPreferences sp;
        SharedPreferences.Editor spe;
        status = statusValue;
        sp = getSharedPreferences("com.example.audioapp.Audio291522.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", statusValue.name());
                spe.commit();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Only a pending or running file or expander is cancelled here. The SAVING check keeps an
        // in-progress write from being marked cancelled by teardown.
        if (status != PlaylistStatus.SAVING && (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioapp.Audio291522.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
