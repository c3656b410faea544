/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a broadcast with status,
 * filename or playlist id extras. Every step records a PlaylistStatus both in a volatile field and
 * in private shared preferences, so the static getStatus, isLoading, isSaving and isExpanding
 * checks can read progress from any context. The loaded or expanded playlist is kept in a static
 * field that callers read through getCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand, which runs apart from the worker thread, so it can flag the loader or expander
 * while onHandleIntent is still busy.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303328_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by UI code in the same process; it is replaced after a
	 * successful load or expansion and stays null until one succeeds or setCurrentPlaylist is
	 * called.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy run off the worker thread and read
	 * them to mark the work in progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Holds the last status set here; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent; the LOAD branch checks it after loading and the EXPAND branch checks
	 * it before expanding.
	 */
	private volatile boolean cancelled = false;

	public Audio303328_PlaylistManager() {
		super("Audio303328_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the saved playlist through a fresh PlaylistLoader and returns it only when loading
	 * finished without cancel or failure and the data is young enough. Otherwise it returns null
	 * after setting STALE, NOT_FOUND or ERROR_LOADING, and a cancelled load leaves the status
	 * unchanged. Age is the time taken before loading minus the loader's timestamp: with the
	 * default limit of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE, as does a
	 * timestamp in the future (negative age), while a limit of 0 or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		try {
			if (loader != null) {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only fresh data is turned into a Playlist; the STALE branch discards
						// what was read.
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as an error, because
			// FileNotFoundException is caught before the wider IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	
	/**
	 * Reads the status that setStatus persisted, so any context in the app can check progress
	 * without a running service; it gives UNKNOWN when nothing is stored. The name is parsed with
	 * valueOf, so renaming a PlaylistStatus constant makes an older stored value throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Writes p to filename and broadcasts PLAYLIST_SAVED with the filename; it sets ERROR_SAVING
	 * and broadcasts an error instead when p or filename is missing or the write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// Record status and broadcast info to UI
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent
					.putExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
							filename);
			sendBroadcast(broadcastIntent);
			// Returning here keeps a successful save from falling into the error report below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes the change before returning, so a
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name, adding filename and playlist id only
	 * when they are not null. Callers set the failing status first so the extra names it, for
	 * example ERROR_SAVING after a failed write.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS",
						status.name());

		if (filename != null) {
			broadcastIntent
					.putExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		// expanding also counts as loading
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		// expanding also counts as saving
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save under way is not cancelled when the service is destroyed, while a pending or
		// running load is marked CANCELLED directly.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the current playlist and broadcasts the
	 * resulting status.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.LOAD"
				.equals(action)) {
			// Status becomes LOADING at once, so isLoading reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent
					.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the caller gives no limit; pass 0 or less to accept data of
			// any age.
			final long maxAgeMillisecs = intent
					.getLongExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after the load returns, so a cancelled load is reported as
			// CANCELLED_LOADING and the current playlist is left unchanged.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcast updated info back to Activity/UI
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The new playlist becomes current before the broadcast is sent, so receivers
					// that call getCurrentPlaylist see it.
					setCurrentPlaylist(newPlaylist);
					broadcastIntent
							.putExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra carries STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent
						.putExtra(
								"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS",
								status.name());
				broadcastIntent
						.putExtra(
								"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.EXPAND"
				.equals(action)) {
			// EXPAND rebuilds the current playlist from four string arrays in resources and can
			// save the result.
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist current = getCurrentPlaylist();
			// Expansion needs a loaded or previously set playlist; without one it fails with
			// ERROR_EXPANDING and no id.
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String id = current.id;
			Playlist newPlaylist = null;
			// Each resource id defaults to 0 when absent, so callers must pass valid array ids for
			// all four.
			final int filesResId = intent
					.getIntExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID",
							0);
			final int titlesResId = intent
					.getIntExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID",
							0);
			final int descriptionsResId = intent
					.getIntExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			final int trackTypesResId = intent
					.getIntExtra(
							"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			final String filename = intent
					.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
			// Saves only when asked and when the filename is not empty; a null filename still
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent
							.getBooleanExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

			// A CANCEL that arrived before this point stops the work before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(current.id,
							current.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// The expander copies the description, author, link and info of the
						// current playlist, so the expanded playlist keeps them.
						expander.description = current.description;
						expander.author = current.author;
						expander.link = current.link;
						expander.info = current.info;

						newPlaylist = expander.expand(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, so a playlist built from a cancelled expansion is
			// discarded rather than made current.
			if (expander != null && expander.isCancelled()) {
				// Expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			} else {
				// Status moves to EXPANDED, then to SAVING and then SAVED or ERROR_SAVING if a
				// save follows.
				setStatus(PlaylistStatus.EXPANDED);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(newPlaylist);
					broadcastIntent
							.putExtra(
									"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
					sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			}
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.SAVE"
				.equals(action)) {
			// SAVE writes whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME"));
		} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Do nothing - cancel is handled by onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a CANCEL reaches the work onHandleIntent is
		// doing: it sets the flag, marks the loader and expander cancelled and stops the service.
		// The intent is still passed on, and onHandleIntent later ignores it.
		if (intent != null
				&& "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303328.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
