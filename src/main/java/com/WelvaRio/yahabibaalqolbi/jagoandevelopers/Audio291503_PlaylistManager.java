/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Results go out as broadcasts, and a loaded or expanded playlist is kept in a static field that
 * other components in the process read. Every status change is also written to SharedPreferences,
 * so the static getters report the last status written, even after the service has stopped. CANCEL
 * is acted on in onStartCommand, which runs on the main thread as each start arrives; it flags the
 * running file or expander and the worker checks those flags when its step returns. EXPAND works
 * on whatever current playlist an earlier LOAD or setCurrentPlaylist left.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291503_PlaylistManager extends IntentService {

	/**
	 * Held only in memory. It is replaced on a successful load or expand, and SAVE writes whatever
	 * it holds.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	/**
	 * The instance copy is what broadcasts report in their STATUS extra. The preferences copy
	 * serves the static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when no status has been stored yet under the same preferences name and key
	 * that setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand can end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// running tasks, cancelled from onStartCommand() and onDestroy()
	private volatile boolean cancelled = false;
	/**
	 * Volatile because these are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander playlistExpander;

	public Audio291503_PlaylistManager() {
		super(Audio291503_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		
		if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.LOAD".equals(action)) {

			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME");
			// The default is 1000*60*60*24 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

			// A null or empty filename ends the request with ERROR_LOADING; a null filename leaves
			// the FILENAME extra out of the error.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			} else {
	
				Playlist result = this.loadPlaylist(filename, maxAge);
				
				// Checked after the load returns. playlistExpander keeps its value from any
				// earlier EXPAND in this instance, so its cancelled state also counts here.
				if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
		
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
		
				} else if (result != null) {
		
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist(result);
						broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast);
					}
		
				} else {
		
					// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell these cases apart.
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
		
				}
				
			}

		} else if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.EXPAND".equals(action)) {

			this.setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = getCurrentPlaylist();
			if (playlist != null) {
				String playlistId = playlist.id;
				// All four ids must name string-array resources, because each one is passed to
				// getStringArray.
				int filesResId = intent.getIntExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME");
				// A save only happens for a non-empty filename with the flag set. A null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
				Playlist expandedPlaylist = null;
	
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (playlist != null) {
	
					Resources resources = this.getResources();
					if (resources != null) {
						// A fresh expander is stored in the field so a CANCEL arriving in
						// onStartCommand can reach it. The playlist metadata is copied across
						// before expand.
						this.playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
						if (this.playlistExpander != null) {
							String[] tracks = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.Expander expander = this.playlistExpander;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(tracks, trackTitles, trackDescriptions, trackTypes).getPlaylist();
						}
					}
	
					// A cancel that arrives during the expand is reported as cancelled even if expand
					// returned a playlist.
					if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
	
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
	
					} else if (expandedPlaylist != null) {
	
						// EXPANDED is set before the broadcast. A following save then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
	
					} else {
	
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
	
					}
				}
	
			} else {
				
				// With no current playlist the error carries neither a filename nor a playlist id.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				
			}

		} else if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.SAVE".equals(action)) {

			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME");
			Playlist playlist = getCurrentPlaylist();
			// savePlaylist reports ERROR_SAVING when there is no current playlist or no filename.
			this.savePlaylist(playlist, filename);

		} else if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.CANCEL".equals(action)) {

			// cancellation is handled in onStartCommand()

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancelled flag is never reset, so any later intent handled by this instance also
			// sees it.
			if ("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					// The state is set directly, with no cancel method call, for the file.
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf() ends the service, so intents still queued behind the running one are
				// not handled. super.onStartCommand still queues this CANCEL intent, which
				// onHandleIntent ignores.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// try and tell any running tasks to stop
		if (this.status != PlaylistStatus.SAVING &&
				this.playlistFile != null && 
				(this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * STATUS always carries the current status. FILENAME and PLAYLIST_ID are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// Taken before open, so the file's age is measured from when the load started.
				long now = System.currentTimeMillis();
				this.playlistFile.open(this, filename);
				// do not load the playlist if cancelled or failed, or if it is older than the given max age
				if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
					result = null;
					if (this.playlistFile.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileAgeInMilliSecs = now - this.playlistFile.lastModified;
					// max age of <= 0 means don't check age
					if (maxAgeInMilliSecs <= 0 || (fileAgeInMilliSecs >= 0 && fileAgeInMilliSecs <= maxAgeInMilliSecs)) {
						result = this.playlistFile.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty filename, or
	 * an IOException from write all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the shared field, so a later cancel or onDestroy targets this write rather
			// than an earlier load.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.example.yahabibaalqolbi.player.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.example.yahabibaalqolbi.player.Audio291503.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

}
