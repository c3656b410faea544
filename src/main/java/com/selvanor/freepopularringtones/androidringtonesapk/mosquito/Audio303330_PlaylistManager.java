package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously **loads** and **saves** {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
 * .Playlist}s and **expands** playlist items.
 */
public class Audio303330_PlaylistManager extends IntentService {
    /**
     * Extra keys use a different prefix from actions and broadcasts (no "Audio303330." segment),
     * so senders must build keys only from these constants.
     */
    private final static String BASE = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.";
    private final static String ACTIONS = BASE + "action.";
    private final static String BROADCASTS = BASE + "broadcast.";
    private final static String EXTRAS = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.";

    /**
     * Static so it outlives each service instance. The worker thread replaces it after a
     * successful load or expand, and setCurrentPlaylist can replace it from elsewhere in the
     * package.
     */
    private static Playlist currentPlaylist;

    /**
     * Intent action that loads a {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Playlist} into memory.
     */
    private static final String ACTION_LOAD = ACTIONS + "LOAD";

    /**
     * {@link android.content.Intent} extra that contains the name of the file from which a {@link
     * com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Playlist} should be loaded or to which it should be saved.
     */
    private static final String EXTRA_FILENAME = EXTRAS + "FILENAME";

    /**
     * {@link android.content.Intent} extra that contains the maximum age (in milliseconds) a playlist file may have
     * for the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Playlist} it contains to be loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS + "MAX_AGE_MILLISECS";

    /**
     * {@link android.content.Intent} extras that contain the string array resource ids used when expanding.
     */
    private static final String EXTRA_FILESARRAY_KEY = EXTRAS + "FILES_RES_ID";
    private static final String EXTRA_TITLESARRAY_KEY = EXTRAS + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONSARRAY_KEY = EXTRAS + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPESARRAY_KEY = EXTRAS + "TRACK_TYPES_RES_ID";

    /**
     * {@link android.content.Intent} extra that tells whether the expanded playlist should be saved afterwards.
     */
    private static final String EXTRA_SAVE_PLAYLIST_WHEN_DONE_KEY = EXTRAS + "SAVE_AFTER_EXPANDING";

    /**
     * Shared preference name used to save/retrieve the current status of the {@link
     * com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330_PlaylistManager}.
     */
    public static final String  PREFS_NAME     = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager";
    /**
     * Shared preferences key name used to save/retrieve the current status of the {@link
     * com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330_PlaylistManager}.
     */
    public final static  String STATUS_KEY     = "STATUS";
    /**
     * Default status of the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Audio303330_PlaylistManager}.
     */
    public final static  String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();

    /**
     * Intent action that is broadcast when an {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Playlist} has been successfully loaded by the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330_PlaylistManager}.
     */
    public static final String
            ACTION_BROADCAST_LOADED
            =
            BROADCASTS + "PLAYLIST_LOADED";
    /**
     * Intent action that is broadcast when a {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Playlist} has been successfully saved by the {@link com.selvanor.freepopularringtones
     * .androidringtonesapk.mosquito.Audio303330_PlaylistManager}.
     */
    public static final String
            ACTION_BROADCAST_SAVED
            =
            BROADCASTS + "PLAYLIST_SAVED";
    /**
     * Intent action that is broadcast when a {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Playlist} has been successfully expanded by the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Audio303330_PlaylistManager}.
     */
    public static final String
            ACTION_BROADCAST_EXPANDED
            =
            BROADCASTS + "PLAYLIST_EXPANDED";
    /**
     * Intent action that is broadcast when the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Audio303330_PlaylistManager}
     * attempted, but failed, to load an existing {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Playlist} file.
     */
    public static final String
            ACTION_BROADCAST_NOT_LOADED
            =
            BROADCASTS + "PLAYLIST_NOT_LOADED";
    /**
     * Intent action that is broadcast when the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Audio303330_PlaylistManager}
     * encountered an error or was cancelled while attempting to load, save, or expand the data in a {@link com.selvanor
     * .freepopularringtones.androidringtonesapk.mosquito.Playlist}.
     */
    public static final String
            ACTION_BROADCAST_ERROR
            =
            BROADCASTS + "ERROR";
    /**
     * Intent action that instructs the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Audio303330_PlaylistManager} to begin
     * saving the current {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Playlist}.
     */
    public static final String  ACTION_SAVE                  = ACTIONS + "SAVE";
    /**
     * Intent action that instructs the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Audio303330_PlaylistManager} to begin
     * expanding the current {@link com.selvanor.freepopularringtones.androidringtonesapk
     * .mosquito.Playlist}.
     */
    public static final String  ACTION_EXPAND                = ACTIONS + "EXPAND";
    /**
     * Intent action that cancels the work of the {@link com.selvanor.freepopularringtones.androidringtonesapk.mosquito
     * .Audio303330_PlaylistManager}.
     */
    public static final String  ACTION_CANCEL                = ACTIONS + "CANCEL";
    /**
     * {@link android.content.Intent} extra that contains the {@link com.selvanor.freepopularringtones
     * .androidringtonesapk.mosquito.Audio303330_PlaylistManager}'s current status.
     */
    public static final String  EXTRA_STATUS = EXTRAS + "STATUS";
    /**
     * {@link android.content.Intent} extra that contains the id of a {@link com.selvanor.freepopularringtones
     * .androidringtonesapk.mosquito.Playlist}.
     */
    public static final String  EXTRA_MOSQUITO_PLAYLIST_ID = EXTRAS + "PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it lasts for the life of this
     * instance.
     */
    private volatile boolean cancelled;



    /**
     * Reads the persisted status, so callers can query it without binding. An absent key gives
     * UNKNOWN. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, DEFAULT_STATUS));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio303330_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reflects the last status committed by setStatus, which may come from an earlier process.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus actualStatus = getStatus(context);
        return actualStatus == PlaylistStatus.LOADING ||
               actualStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus actualStatus = getStatus(context);
        return actualStatus == PlaylistStatus.SAVING ||
               actualStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio303330_PlaylistManager() {
        super("Audio303330_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * A load in progress is cancelled, but not while saving, so a write is not interrupted. An
     * expand is cancelled in any state.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING                                  &&
            loader != null                                                   &&
            (loader.isPending() ||
             loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null                               &&
            (expander.isPending() ||
             expander.isRunning())
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an intent to asynchronously load an existing {@link com.selvanor.freepopularringtones.androidringtonesapk
     * .mosquito.Playlist}, save the current <tt>Playlist</tt> to disk, or expand the track data in
     * the current <tt>Playlist</tt>.
     *
     * @param playlistIntent    The intent to load, save, or expand a {@link com.selvanor.freepopularringtones
     *                          .androidringtonesapk.mosquito.Playlist}.
     */
    @Override protected void onHandleIntent(Intent playlistIntent) {

        // Runs on the worker thread, one intent at a time. CANCEL intents also arrive here but do
        // nothing, since onStartCommand already acted on them.
        String playlistFilename;
        long   maxAllowableAge;
        Intent resultIntent;
        if (playlistIntent != null) {
            final String action = playlistIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = playlistIntent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). A value of
                // 0 or less turns off the age check in loadPlaylist.
                maxAllowableAge = playlistIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null filename is left out of the error broadcast. An empty one is included.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAllowableAge);

                // Checked after loading returns, so a cancel that arrives during the load discards
                // even a successful read. The expander check also sees one left by an earlier
                // expand in this instance.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Status stays as loadPlaylist set it (FRESH).
                if (loadedPlaylist != null) {
                    if (null != loadedPlaylist) {
                        resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(resultIntent);
                    } //else unexpected error occurred
                } else {
                    // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    resultIntent = new Intent();
                    resultIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_STATUS, status.name());
                    resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the playlist cannot change under the expand if
                // setCurrentPlaylist is called meanwhile.
                Playlist       current       = currentPlaylist;
                if (current != null) {
                    String         currentId     = current.id;
                    Playlist       expandedPlaylist;
                    String[]       filenames;
                    String[]       titles;
                    String[]       descriptions;
                    String[]       trackTypes;
                    Resources      res;
                    boolean        savePlaylistWhenDone;
                    // Missing extras give resource id 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int            filesResId        = playlistIntent.getIntExtra(EXTRA_FILESARRAY_KEY, 0);
                    int            titlesResId       = playlistIntent.getIntExtra(EXTRA_TITLESARRAY_KEY, 0);
                    int            descriptionsResId = playlistIntent.getIntExtra(EXTRA_DESCRIPTIONSARRAY_KEY, 0);
                    int            trackTypesResId   = playlistIntent.getIntExtra(EXTRA_TRACKTYPESARRAY_KEY, 0);
                    // EXTRA_FILENAME names the save target here. A null value passes the check
                    // below, and savePlaylist then reports ERROR_SAVING.
                    String         saveFilename = playlistIntent.getStringExtra(EXTRA_FILENAME);
                    savePlaylistWhenDone = !"".equals(saveFilename) && playlistIntent.getBooleanExtra
                            (EXTRA_SAVE_PLAYLIST_WHEN_DONE_KEY, false);
                    expandedPlaylist = null;
                    // Catches a cancel that came before expanding started. A cancel during the
                    // expand is caught by the expander check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                filenames = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata not taken by the constructor is copied so the built
                                // playlist keeps it.
                                expander.folder = current.folder;
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.genre = current.genre;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            } //else unexpected error occurred
                        } //else unexpected error occurred
                    }
                    // Cancellation takes priority over a finished result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_MOSQUITO_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(resultIntent);
                        } //else unexpected error occurred
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED and then
                        // SAVED or ERROR. The final status becomes SAVED or ERROR_SAVING.
                        if (savePlaylistWhenDone) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                } else {
                    // No current playlist, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlistFilename = playlistIntent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist. A null playlist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The CANCEL intent is still passed to super.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ending the service also runs onDestroy, which repeats the cancellation.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file opens and is fresh enough to read, and records the outcome in
     * the status. Example: with a limit of 86,400,000 and a file written 25 h ago, the age is
     * 90,000,000, so the status is STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAllowableAge) {
        Playlist customPlaylist         = null;
        long     nowInMillis            = 0;
        long     ageInMillis            = 0;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Time is taken before open, so the time spent opening does not count toward the
                // age.
                nowInMillis = System.currentTimeMillis();
                loader.load(Audio303330_PlaylistManager.this, filename);
                // Returns null. A cancel leaves the status at LOADING; a failure sets
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return customPlaylist;
                }
                ageInMillis = nowInMillis - loader.timestamp;
                // A negative age (timestamp in the future) is also treated as stale.
                if (maxAllowableAge > 0L && (ageInMillis < 0 || ageInMillis > maxAllowableAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    customPlaylist = loader.toPlaylist(Audio303330_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } //else unexpected error occurred

        return customPlaylist;
    }

    /**
     * Always ends with exactly one broadcast: SAVED on success, ERROR otherwise. Replaces the
     * loader field with a writer for this playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(Audio303330_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Audio303330_PlaylistManager.ACTION_BROADCAST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } //else unexpected error occurred
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the write finishes before return and getStatus sees it at
     * once. Blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            } //else unexpected error occurred
        } //else unexpected error occurred
    }

    /**
     * EXTRA_STATUS tells receivers the cause. The filename and id are added only when not null.
     */
    private void broadcastError(String filename, String currentId) {
        Intent resultIntent;
        resultIntent = new Intent();
        resultIntent.setAction(Audio303330_PlaylistManager.ACTION_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename)
            resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_FILENAME, filename);
        if (currentId != null)
            resultIntent.putExtra(Audio303330_PlaylistManager.EXTRA_MOSQUITO_PLAYLIST_ID, currentId);
        sendBroadcast(resultIntent);
    }
}
