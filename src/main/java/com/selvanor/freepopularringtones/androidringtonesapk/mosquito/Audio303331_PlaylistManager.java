/*
 * Loads, expands and saves a playlist on the service's worker thread, reports each outcome by
 * broadcast, and records a status both in a field and in private shared preferences.
 * onHandleIntent branches on the action: LOAD reads a file through a PlaylistLoader and rejects it
 * if it is too old, EXPAND builds a new playlist from four string-array resources through a
 * PlaylistExpander, and SAVE writes the current playlist. The loaded or expanded playlist is kept
 * in a static field so other code in the process can reach it through getPlaylist. CANCEL is acted
 * on in onStartCommand, which sets a flag and cancels the active loader or expander while the
 * worker may still be busy.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303331_PlaylistManager extends IntentService {

	/**
	 * IntentService uses this name for its worker thread; the system needs the no-argument
	 * constructor to create the service.
	 */
	public Audio303331_PlaylistManager() {
		super("Audio303331_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is left running so the write can finish; otherwise a running or
		// pending loader is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (store != null)
				if (store.isRunning() || store.isPending())
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
			
			// A maximum age of zero or less disables the stale check.
			final long staleTimeMsec = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // (Default 24 hours)
			
			// A missing or empty filename fails before any loader is created; when it is null,
			// broadcastError omits the FILENAME extra.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, staleTimeMsec);
				// Cancellation is checked after loading, so a CANCEL that arrives mid-load turns
				// the result into CANCELLED_LOADING even if a playlist came back.
				if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so a
						// receiver calling getPlaylist sees the new one; status stays FRESH as set
						// in loadPlaylist.
						setPlaylist(playlist);
						broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason loadPlaylist set, for example STALE when the
					// file is older than the maximum age, or NOT_FOUND.
					broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND works on the playlist left by an earlier LOAD or EXPAND; without one it ends
			// in ERROR_EXPANDING with neither extra.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist originalPlaylist = getPlaylist();
			Playlist playlist = null;
			String originalPlaylistId = null;
			
			if (originalPlaylist != null) {
				originalPlaylistId = originalPlaylist.id;
		
				// A missing extra defaults to 0, which names no resource, so getStringArray then
				// throws Resources.NotFoundException.
				final int idIds = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", 0);
				final int idTitles = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int idDescriptions = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int idTypes = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename) && intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				// A CANCEL that arrived before expansion began stops here without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else if (originalPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The expander is kept in a field so onStartCommand and onDestroy can
						// cancel it from the main thread while expand runs.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							String[] ids = res.getStringArray(idIds);
							String[] titles = res.getStringArray(idTitles);
							String[] descriptions = res.getStringArray(idDescriptions);
							String[] types = res.getStringArray(idTypes);
							expander.description = originalPlaylist.description;
							expander.link = originalPlaylist.link;
							expander.author = originalPlaylist.author;
							expander.artwork = originalPlaylist.artwork;
							playlist = expander.expand(ids, titles, descriptions, types).build();
						}
					}
				}
				// Checked after expand returns, because a cancel from the main thread can land
				// during expansion.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The broadcast carries the playlist id rather than a filename, since an
						// expanded playlist may not be saved.
						setPlaylist(playlist);
						broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}
					
					// The save runs after the EXPANDED broadcast, so status moves on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
			// A null current playlist or missing filename makes savePlaylist report ERROR_SAVING.
			savePlaylist(getPlaylist(), filename);
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) &&
				"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand runs on the main thread as each intent arrives, so cancellation takes
			// effect while the worker is busy; the flag is only ever set here and never cleared.
			cancelled = true;
			if (store != null)
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Status always comes from the field; filename and playlist id are optional extras, left out
	 * when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh enough; otherwise returns null
	 * with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long staleTimeMsec) {
		Playlist playlist = null;
		
		// The field is replaced first so a CANCEL or onDestroy on the main thread reaches this
		// loader.
		store = new Playlist.PlaylistLoader();		
		
		if (store != null) {
			try {
				// The time is taken before loading, so time spent reading does not add to the age.
				final long nowMsec = System.currentTimeMillis();
				store.load(this, filename);
				if ((!store.isCancelled()) && (!store.hasFailed())) {
					final long ageMsec = (nowMsec - store.timestamp);
					// With the default limit of 86,400,000 ms, a timestamp 25 hours old gives an
					// age of 90,000,000 ms and is STALE; a timestamp in the future gives a
					// negative age and is also STALE unless the check is disabled.
					if ((staleTimeMsec <= 0) || ((ageMsec >= 0) && (ageMsec <= staleTimeMsec))) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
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

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The save reuses the store field, and onDestroy leaves it alone while status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null)
			return;
		
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Both the field and the preference are written; commit writes synchronously, so the value is
	 * stored before setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS",  status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager", Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The playlist lives in a static field, so it outlives this service instance and is shared
	 * with all code in the same process.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist currentPlaylist = null;

}
