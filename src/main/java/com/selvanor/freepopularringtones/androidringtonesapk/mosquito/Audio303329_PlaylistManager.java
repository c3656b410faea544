/*
 * Runs playlist load, expand and save jobs as a background IntentService; the intent's action
 * picks the job and its extras carry the filename, age limit or resource IDs. onHandleIntent
 * dispatches to loadPlaylist or savePlaylist, or expands in place. Each step is recorded through
 * setStatus in private SharedPreferences, so other components can poll it with readStatus and the
 * isLoading, isSaving and isExpanding helpers, and the outcome goes out as a broadcast. A
 * successful load or expansion replaces the static current playlist, which EXPAND and SAVE then
 * read as their input. A CANCEL intent is seen in onStartCommand on the main thread and flags the
 * running job through volatile fields that the worker checks after each stage.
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

public class Audio303329_PlaylistManager extends IntentService {

    //
    // Private members
    //

    private static Playlist currentPlaylist = null;
    /**
     * Last status set by this instance; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent writes it on the worker thread. broadcastError and the
     * not-loaded broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the job in progress, replaced again when saving; onStartCommand and onDestroy set
     * its state to CANCELLED from the main thread, and the worker sees this through isCancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander created by the latest EXPAND; it stays set afterwards, so the LOAD branch also
     * checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after a load and before
     * an expansion; it is only ever set to true in this class.
     */
    private volatile boolean cancelled;

    //
    // Public constructor
    //

    public Audio303329_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audio303329_PlaylistManager");
    }

    //
    // Static members
    //

    static Playlist getCurrentPlaylist() {
        // Null until a LOAD, an EXPAND or setCurrentPlaylist stores a playlist.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the copy persisted by setStatus, so any component with a context can query it, not
     * only this service; a missing STATUS key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf needs an exact constant name; a stored string that matches none makes it
                // throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion can end in savePlaylist when SAVE_AFTER_EXPANDING is set, which is why
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    //
    // Private methods
    //

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns the playlist only when the load finished and its timestamp is within
        // maxAgeMillis; every other outcome returns null and leaves the reason in status for
        // onHandleIntent to broadcast.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age compares the stored timestamp with when
                // loading began.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves the status unchanged and a failed one sets
                // ERROR_LOADING; both return null. The caller checks for cancellation next.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    long timeDiff = currentTime - playlistLoader.timestamp;
                    // Example: with the default limit of 86,400,000 ms and a file stamped 25 hours
                    // earlier, timeDiff is 90,000,000, over the limit, so STALE is set and null
                    // returned. A negative timeDiff means a timestamp in the future and is also
                    // stale, while a maxAgeMillis of zero or less turns the check off.
                    if (maxAgeMillis > 0L && (timeDiff < 0L ||
                            timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The only place a playlist is built; FRESH is set after toPlaylist
                        // returns.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignored) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename through a PlaylistLoader, moving status through SAVING to
     * SAVED or ERROR_SAVING, and announces the result with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Write the new playlist to disk
        if (playlist == null || filename == null || "".equals(filename)) {
            // Status is set before broadcastError because the error intent copies the current
            // status into its STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader points a later CANCEL or onDestroy at this save loader, though
        // onDestroy leaves it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify any listeners that the playlist has been saved
            Intent bcastIntent = new Intent();
            // Receivers tell which file was written by the FILENAME extra.
            bcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(bcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously on the worker
     * thread, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status, adding FILENAME and PLAYLIST_ID only when
     * they are given. Load and save errors pass a filename and expand errors a playlist id, so
     * receivers can tell them apart by which extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            bcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(bcastIntent);
    }

    //
    // Overridden Service methods
    //

    @Override public void onCreate() {
        super.onCreate();
    }

    @Override public void onDestroy() {
        // Stop any unfinished loading or expanding before exiting
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state =
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the job the worker
     * is running now instead of waiting behind it.
     */
    @Override public int onStartCommand(
            Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // After stopSelf the CANCEL intent is still passed to super, which queues it;
                // onHandleIntent then does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE jobs never overlap
     * within one service instance.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.LOAD"
                    .equals(action)) {

                // Load a playlist from the persistent store on disk

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
                // The default age limit is 24 h: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L);

                // A missing or empty filename fails before any disk access; when it was missing,
                // the error carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load the playlist
                Playlist playlist =
                    loadPlaylist(filename, maxAgeMillis);

                // Three cancel sources are checked in turn: the CANCEL flag, the loader's own
                // state and an expander left from an earlier EXPAND. Any of them ends the load
                // with CANCELLED_LOADING, and a playlist that was read is then dropped.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlistLoader != null &&
                    playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlistExpander != null &&
                    playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                boolean playlistLoaded =
                    playlist != null;

                // Notify any listeners that the playlist
                // has been loaded
                Intent bcastIntent;
                if (playlistLoaded) {
                    if (playlist != null) {
                        bcastIntent = new Intent();
                        bcastIntent.setAction(
                                "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers that call getCurrentPlaylist get
                        // this playlist.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(
                                "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(bcastIntent);
                    }
                } else {
                    bcastIntent = new Intent();
                    bcastIntent.setAction(
                            "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    // STATUS carries the reason loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    bcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS",
                            status.name());
                    bcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(bcastIntent);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.EXPAND"
                    .equals(action)) {

                // Expand the current playlist

                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist =
                    Audio303329_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Read before expansion so that the error broadcasts name the playlist that was
                // being expanded.
                String playlistId = currentPlaylist.id;

                Playlist pl = null;

                // A missing resource ID extra gives 0, and getStringArray throws
                // Resources.NotFoundException for ID 0.
                int filesResId = intent.getIntExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrResId = intent.getIntExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeResId = intent.getIntExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                boolean saveAfterExpanding = false;

                String filename = intent.getStringExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");

                // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is not
                // empty; a null filename still sets the flag and then ends in ERROR_SAVING inside
                // savePlaylist.
                if (!"".equals(filename) &&
                    intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the id and title here and the author, version,
                        // description and link just below. The new playlist keeps the current
                        // one's metadata, while its tracks come from the four resource arrays.
                        playlistExpander =
                            new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(
                                filesResId);
                            String[] titles = res.getStringArray(
                                titlesResId);
                            String[] descr = res.getStringArray(
                                descrResId);
                            String[] trackTypes = res.getStringArray(
                                trackTypeResId);
                            playlistExpander.author =
                                currentPlaylist.author;
                            playlistExpander.version =
                                currentPlaylist.version;
                            playlistExpander.description =
                                currentPlaylist.description;
                            playlistExpander.link =
                                currentPlaylist.link;
                            pl = playlistExpander.expand(
                                files, titles, descr, trackTypes)
                                .build();
                        }
                    }
                }

                // A cancel that arrived during expand is reported as CANCELLED_EXPANDING, and the
                // result is dropped.
                if (playlistExpander != null &&
                    playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                boolean playlistExpanded =
                    pl != null;

                if (!playlistExpanded) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (pl != null) {
                        // Notify any listeners that the
                        // playlist has been expanded
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                            "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in LOAD, so receivers reading
                        // getCurrentPlaylist get the expanded playlist.
                        Audio303329_PlaylistManager.currentPlaylist = pl;
                        bcastIntent.putExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID",
                            pl.id);
                        sendBroadcast(bcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast and moves status on to SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.SAVE"
                    .equals(action)) {

                // Save the current playlist to disk

                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist =
                    getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");

                // SAVE writes the static current playlist; if none has been set, savePlaylist ends
                // with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
