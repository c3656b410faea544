/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A LOAD
 * action reads a playlist file and keeps it only if it is young enough. An EXPAND action rebuilds
 * the current playlist from four string-array resources and can then save it, and a SAVE action
 * writes the current playlist to a named file. Each step records a PlaylistStatus in a field and
 * in private shared preferences, which the static readStatus helpers poll, while results go out as
 * broadcasts. The playlist lives in a static field that later EXPAND and SAVE requests read, so a
 * LOAD or setCurrentPlaylist must come first.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves the current playlist,
 * keeping its status in shared preferences and reporting results by broadcast.
 */
public class Audio303332_PlaylistManager extends IntentService {
    /**
     * Set on the main thread in onStartCommand and read on the worker thread; volatile makes the
     * write visible there. Nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is replaced only by a successful load
     * or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel the
     * expansion while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written by setStatus; broadcastError sends this field, not the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save so a CANCEL or onDestroy can flag whichever read or write is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio303332_PlaylistManager() {
        super("Audio303332_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file is
     * within the age limit; every other path returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String playlistFilename,
                                 long maxPlaylistAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the read so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);

                // A cancelled read sets no status here and returns null, so the status stays at
                // whatever the caller last set. A failed read sets ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long timeSinceLoaded = (now - loader.timestamp);

                    // A limit of zero or less turns the check off, and a timestamp in the future
                    // counts as expired. With the one-day default of 86,400,000 ms, a file stamped
                    // two days ago gives 172,800,000 > 86,400,000, so the result is STALE and
                    // null.
                    boolean hasExpired = maxPlaylistAgeMillis > 0 && (timeSinceLoaded < 0 || timeSinceLoaded > maxPlaylistAgeMillis);
                    if (hasExpired) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // general one for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes and returns UNKNOWN when
     * nothing is stored. valueOf throws IllegalArgumentException if the stored name matches no
     * constant, so renaming a PlaylistStatus constant affects values already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status =  PlaylistStatus.UNKNOWN;

        SharedPreferences sp = wrapper.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Later EXPAND and SAVE requests act on whatever is set here.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast
     * without writing. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING with an ERROR broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if(playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // While the status is SAVING, onDestroy leaves this loader alone, so the write can
            // finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * The field is set first, then the preference is written with commit(), which blocks until it
     * is stored, so a readStatus from another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the reason, so callers call setStatus first. The filename
     * and ID extras are added only when non-null; for example, EXPAND with no current playlist
     * sends only STATUS = ERROR_EXPANDING.
     */
    private void broadcastError(String playlistFilename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS", status.name());
        if(playlistFilename != null) {
            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if(playlistID != null) {
            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored preference rather than the field, so they work from any
     * component. A status written before the process ended stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a running save is not interrupted
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by setting its state directly, while the expander has its own
            // cancel().
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; an unknown action or a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE_MILLISECS extra the limit is one day.
                final long maxPlaylistAgeMillis = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                final Playlist playlist;

                if(playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    playlist = null;
                } else {
                    playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);

                    // Cancellation is checked after the load returns and overrides any result, so
                    // a playlist read just before the cancel is dropped.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(playlistFilename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String oldPlaylistID;
                int attribFilesResID, attribTitlesResID,
                        attribDescriptionsResID, attribTrackTypesResID;

                if (playlist != null) {
                    // Saved because the local playlist is later replaced by the expanded one or
                    // null, and the error broadcasts still need the original ID.
                    oldPlaylistID = playlist.id;

                    // All four extras must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an ID with no such resource, such as the
                    // default 0.
                    attribFilesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", 0);
                    attribTitlesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", 0);
                    attribDescriptionsResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    attribTrackTypesResID = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String playlistFilename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test: with SAVE_AFTER_EXPANDING true,
                    // "".equals(null) is false, so savePlaylist runs and reports ERROR_SAVING
                    // after the EXPANDED broadcast.
                    boolean savePlaylistIfExpanded = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion started skips the work and ends this
                    // request.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if(playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Built from the current playlist's ID and name, with title, author,
                            // description and creation time copied below, so the result keeps the
                            // original metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                String[] attribFiles =       resources.getStringArray(attribFilesResID);
                                String[] attribTitles =      resources.getStringArray(attribTitlesResID);
                                String[] attribDesc =        resources.getStringArray(attribDescriptionsResID);
                                String[] attribTrackTypes =  resources.getStringArray(attribTrackTypesResID);

                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.created = playlist.created;

                                playlist = expander.
                                        expand(attribFiles, attribTitles, attribDesc, attribTrackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled expander wins over any result, so a partial playlist is never
                    // made current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else
                        if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if(savePlaylistIfExpanded) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    // Reached when nothing was loaded or set, so the broadcast carries neither
                    // filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared playlist; with none loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFilename);
            }  else if("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL sets the flag, cancels the
     * current loader and expander, and calls stopSelf(), whose onDestroy cancels any pending or
     * running worker again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests act at once instead of waiting in the intent queue
        if(intent != null && "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
             cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
