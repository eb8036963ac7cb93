/*
 * Keeps an audio download cache alive as an Android service and turns the broadcasts of three
 * helper services into cache updates and into its own broadcasts for the rest of the app.
 * Download, save and load requests arrive as start intents or as direct calls through the binder.
 * The downloader, saver and loader services each report back by broadcast to a matching inner
 * receiver. The cache object is shared by all receivers and is swapped whole when a load finishes.
 * Switching cache files is a strict sequence: save the loaded file, wait for the saver's result,
 * then load the pending file.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements CacheStore itself, so bound clients can query and edit the current cache through
 * the service without holding the cache object, which is replaced on each load and set to null on
 * destroy.
 */
public class AudioCacheService extends Service implements CacheStore {
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private CacheStore cache;
	private CacheStateListener listener;
	/**
	 * Name of the file the current cache came from; it stays empty until the first LOADED
	 * broadcast, and requestCache uses that to decide whether a save must come first.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the running save ends; it is cleared when that load starts or when the
	 * requested file is already loaded.
	 */
	private String pendingFileName = "";
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the save in flight; saver broadcasts for any other name are ignored, and saveCache
	 * will not start a second save of the same name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight; loader broadcasts that do not match it are ignored, so a late
	 * result from an older load cannot replace the cache.
	 */
	private String loadingFileName;
	private final Handler handler;
	
	/**
	 * Mirrors the downloader's progress into the cache and forwards it; broadcasts for URIs the
	 * cache does not contain are dropped without any change.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromPath = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI");
				
				if (fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
					final String toPath = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH");
					cache.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
					sendDownloading(fromPath, toPath);
				}
			}
			
			if ("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromPath = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI");
				
				if (fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
					final String toPath = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH");
					// The flag is set before the status, so a status listener that reacts to
					// DOWNLOADED already finds the flag set on the item.
					cache.setFlag(fromPath, true);
					cache.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", false);
					sendDownloaded(fromPath, toPath, autoplay);
				}
			}
			
			else if ("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromPath = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI");
				
				if (fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
					cache.setStatus(fromPath, CacheItem.Status.CANCELLED);
				}
			}

			else if ("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromPath = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI");
				
				if (fromPath != null && fromPath.length() > 0 && cache.contains(fromPath)) {
					cache.setStatus(fromPath, CacheItem.Status.ERROR);
					final String message = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.ERROR_MESSAGE");
					
					// A non-empty message goes out through the one-argument sendError; a missing
					// or empty one falls back to the broadcast with an empty file value.
					if (message != null && message.length() > 0) {
						sendError(message);
					}
					else {
						sendError();
					}
				}
			}
		}
	}
	
	/**
	 * Any end of a save (saved, cancelled or error) frees the saver and then starts the load that
	 * requestCache queued, so a cache switch goes on even when the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingFileName)) {
					sendSaved(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// For example, with "a.dat" loaded and "b.dat" requested, this runs after
						// "a.dat" is saved and starts the load of "b.dat".
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingFileName)) {
					sendCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingFileName)) {
					sendError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;
					// The loaded map arrives as a Parcelable and replaces the cache object whole;
					// any listener on the previous object stays behind on it.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.example.yahabibaalqolbi.app.extra.AUDIO_CACHE");
					// A load that came in through a start intent may match the queued name too,
					// and clearing it here stops a second load of the same file.
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// Reattaches the same forwarding as onCreate, since status changes on the new
					// object would otherwise produce no broadcasts and reach no client listener.
					cache.setListener(new CacheStateListener() {
						@Override
						public final void onStatusChanged(final String file, final CacheItem.Status status) {
							sendStatusChange(file, status);
							
							if (listener != null) {
								listener.onStatusChanged(file, status);
							}
						}
					});

					sendLoaded(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingFileName)) {
					sendCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingFileName)) {
					sendError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * From API level 33 (TIRAMISU), receivers are registered with RECEIVER_NOT_EXPORTED, so other
	 * apps cannot deliver broadcasts to them. Older versions use the plain registration.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Hands the whole cache to the AudioCacheSaver service and returns at once; the result comes
	 * back as a saver broadcast. Asking again for the name already being saved does nothing.
	 */
	private void saveCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))  {
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}
	
	/**
	 * A fresh empty map exists from construction on, so the delegating CacheStore methods have a
	 * cache to use before onCreate runs.
	 */
	public AudioCacheService() {
		cache = new AudioCacheMap();
		handler = new Handler();
	}

	@Override
	public void onCreate() {
		// The static helpers read the network state, the cache folder and the preferences through
		// the application's context.
		ConnectivityChecker.init(this);
		AudioCacheMap.init(this);
		CachePreferences.init(this);
		// An empty or shared EMPTY cache is replaced with a new map of its own before a listener
		// is set on it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change is sent out as a STATUS_CHANGE broadcast, and also to the one client
		// listener when one is set.
		cache.setListener(new CacheStateListener() {
			@Override
			public final void onStatusChanged(final String file, final CacheItem.Status status) {
				sendStatusChange(file, status);
				
				if (listener != null) {
					listener.onStatusChanged(file, status);
				}
			}
		});

		// Each receiver is registered only while its field is null, and onDestroy sets the field
		// back to null, so a receiver is never registered twice.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.example.yahabibaalqolbi.app.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();		
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.example.yahabibaalqolbi.app.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();		
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.example.yahabibaalqolbi.app.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();		
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so that save's SAVED broadcast is no
		// longer handled here and no pending load can start after destroy.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Persists the current cache under the name it was loaded from; if nothing was ever
		// loaded, the name is empty and saveCache does nothing.
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// After this, the delegating methods return their defaults (false, NONE, empty strings, an
		// empty item) and the setters do nothing.
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Each start intent names one action; START only makes sure the service runs, and SET_ITEM
		// is accepted without doing anything.
		final String actionString = intent.getAction();

		if (actionString.equals("com.example.yahabibaalqolbi.app.AudioCache.action.START")) {
			// nothing to do, the service is started
		}
		else if (actionString.equals("com.example.yahabibaalqolbi.app.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");

			// Save and load both fall back to the same default cache file name when the intent has
			// no name or an empty one.
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.example.yahabibaalqolbi.app_cache.dat";
			}
			
			saveCache(fileName);
		}
		else if (actionString.equals("com.example.yahabibaalqolbi.app.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FILENAME");

			if (fileName == null || fileName.length() == 0) {
				fileName = "com.example.yahabibaalqolbi.app_cache.dat";
			}
			
			loadCache(fileName);
		}
		else if (actionString.equals("com.example.yahabibaalqolbi.app.AudioCache.action.SET_ITEM")) {
			// not handled
		}
		else if (actionString.equals("com.example.yahabibaalqolbi.app.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI"), intent.getBooleanExtra("com.example.yahabibaalqolbi.app.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", false));
		}
		else if (actionString.equals("com.example.yahabibaalqolbi.app.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI"));
		}
		
		// START_NOT_STICKY: if the system kills the service, it is not restarted unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}
	
	void sendSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	final void sendCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	void sendError(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Same ERROR broadcast as the one-argument form, with an empty file value for failures that
	 * have no name to report.
	 */
	final void sendError() {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void sendStatusChange(final String path, final CacheItem.Status status) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so receivers rebuild it with
		// CacheItem.Status.valueOf.
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.STATUS", status.name());
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILE", path);
		sendBroadcast(intent);
	}

	void sendDownloaded(final String fromPath, final String toPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", fromPath);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH", toPath);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	void sendDownloading(final String fromPath, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", fromPath);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	void sendDeleted(final String fromPath, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", fromPath);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * Starts the AudioCacheLoader service for the file and returns before the data is read; the
	 * cache itself is replaced only when the matching LOADED broadcast arrives.
	 */
	final void loadCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}
	
	void sendLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind returns a binder built from this instance, through which clients call the
		// public methods directly.
		return new LocalServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}
	
	/**
	 * Only loads at once when no cache file has been loaded yet. Otherwise it saves the loaded
	 * file first and leaves the new name in pendingFileName for the saver receiver to load. The
	 * filename must not be null, and an empty name is ignored.
	 */
	public final void requestCache(final String filename) {
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			}
			else {
				if (!filename.equals(loadedFileName)) {
					pendingFileName = filename;
					saveCache(loadedFileName);
				}
				else {
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Returns true when the file is already cached on disk or a download was queued. It returns
	 * false with no cache, no URI, or when the device is offline and the file must be fetched.
	 */
	public final boolean download(final String from, final boolean overwrite, final boolean autoplay) {
		if (cache != null && from != null && from.length() > 0) {
			// Even with overwrite off, a cache entry counts only if its file still exists on disk.
			if (!overwrite && cache.isCached(from)) {
				final String toPath = cache.getPath(from);
				if (new File(toPath).exists()) {
					cache.setStatus(from, CacheItem.Status.READY);
					final Intent intent = new Intent();
					intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", from);
					intent.putExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH", toPath);
					intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					
					return true;
				}
			}
			// a cached entry whose file is missing is downloaded again
			if (ConnectivityChecker.isOnline()) {
				cache.setStatus(from, CacheItem.Status.QUEUED);
				(new File(cache.getDirectory())).mkdirs();
				final String toPath = cache.createPath(from);
				cache.setPath(from, toPath);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", from);
				intent.putExtra("com.example.yahabibaalqolbi.app.extra.TO_PATH", cache.getPath(from));
				// Asks the server for audio and lists text/html as unacceptable, so an HTML page
				// returned in place of audio is not taken as the file.
				intent.putExtra("com.example.yahabibaalqolbi.app.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.yahabibaalqolbi.app.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.example.yahabibaalqolbi.app.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.yahabibaalqolbi.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns true for any cached URI while the device is online, even when the entry has no path.
	 * It returns false offline or for URIs that are not cached. The result does not say whether
	 * the file was actually removed.
	 */
	public final boolean deleteItem(final String from) {
		if (cache != null && from != null && from.length() > 0) {
			if (ConnectivityChecker.isOnline()) {
				if (cache.isCached(from)) {
					final String path = cache.getPath(from);
					if (path != null && path.length() > 0) {
						if ((new File(path)).exists()) {
							(new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public final void onDeleted(final boolean deleted) {
									if (deleted) {
										cache.setFlag(from, false);
										cache.setStatus(from, CacheItem.Status.READY);
										sendDeleted(from, path);
									}
									else {
										final String message = getString(R.string.unable_to_delete_file, path);
										final Intent intent = new Intent();
										intent.setAction("com.example.yahabibaalqolbi.app.AudioCache.broadcast.ERROR");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.putExtra("com.example.yahabibaalqolbi.app.extra.ERROR_MESSAGE", message);
										intent.putExtra("com.example.yahabibaalqolbi.app.extra.FILE", from);
										sendBroadcast(intent);
									}
								}
							})).execute(path);
						}
						else {
							// When the file is already gone, the entry is simply reset, and no
							// DELETED broadcast is sent.
							cache.setFlag(from, false);
							cache.setStatus(from, CacheItem.Status.READY);
						}
					}
					
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Sends a cancel to the downloader only when the item is DOWNLOADING; a QUEUED item or any
	 * other status is left unchanged.
	 */
	public final void cancelDownload(final String from) {
		if (cache != null && from != null && from.length() > 0) {
			final CacheItem.Status status = cache.getStatus(from);
			
			if (status != CacheItem.Status.QUEUED) {
				if (status == CacheItem.Status.DOWNLOADING) {
					final Intent downloaderCancel = new Intent("com.example.yahabibaalqolbi.app.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					downloaderCancel.putExtra("com.example.yahabibaalqolbi.app.extra.FROM_URI", from);
					startService(downloaderCancel);
				}
			}
		}
	}
	
	@Override
	public final boolean contains(final String fromPath) {
		// The CacheStore methods below forward to the current cache, and when it is null they
		// return a neutral default or do nothing.
		return cache != null ? cache.contains(fromPath) : false;
	}

	@Override
	public final boolean isCached(final String fromPath) {
		return cache != null ? cache.isCached(fromPath) : false;
	}

	@Override
	public final CacheItem.Status getStatus(final String fromPath) {
		return cache != null ? cache.getStatus(fromPath) : CacheItem.Status.NONE;
	}

	@Override
	public final String getPath(final String fromPath) {
		return cache != null ? cache.getPath(fromPath) : "";
	}

	@Override
	public final String getTitle(final String fromPath) {
		return cache != null ? cache.getTitle(fromPath) : "";
	}

	@Override
	public final String getDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public final CacheItem getItem(final String fromPath) {
		return cache != null ? cache.getItem(fromPath) : CacheItem.empty();
	}

	@Override
	public final void setListener(final CacheStateListener listener) {
		// Holds one listener only; a later call replaces the earlier one, and null removes it.
		this.listener = listener;
	}
	
	@Override
	public final void setPath(final String fromPath, final String toPath) {
		if (cache != null) {
			cache.setPath(fromPath, toPath);
		}
	}
	
	@Override
	public final void setStatus(final String fromPath, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(fromPath, status);
		}
	}
	
	@Override
	public final void setSize(final String fromPath, final int size) {
		if (cache != null) {
			cache.setSize(fromPath, size);
		}
	}
	
	@Override
	public final void setFlag(final String fromPath, final boolean flag) {
		if (cache != null) {
			cache.setFlag(fromPath, flag);
		}
	}
	
	@Override
	public final void setSizeAndStatus(final String fromPath, final int size, final CacheItem.Status status) {
		if (cache != null) {
			cache.setSizeAndStatus(fromPath, size, status);
		}
	}

	@Override
	public final void setPosition(final String fromPath, final int position) {
		if (cache != null) {
			cache.setPosition(fromPath, position);
		}
	}

	@Override
	public final String createPath(final String fromPath) {
		return cache != null ? cache.createPath(fromPath) : "";
	}
}
