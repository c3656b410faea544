/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file subject to an age limit. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. The resulting playlist
 * lives in a static field read through getCurrentPlaylist, and each status is persisted to private
 * SharedPreferences so the static query helpers can read it from any context. Outcomes go out as
 * broadcasts with category DEFAULT carrying filename, playlist id or status extras, and CANCEL is
 * intercepted in onStartCommand on the main thread.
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

public class Audio303327_PlaylistManager extends IntentService
{

  /**
   * Shared by all callers. It is replaced after a successful LOAD or EXPAND, before the matching
   * broadcast is sent.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes these fields on the worker thread. status mirrors the last value passed to setStatus,
   * and the error and not-loaded broadcasts report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Used both for loading and for saving. onDestroy checks status so that a save in progress is
   * not cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistReader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL in onStartCommand and not cleared in this class, so it stays true for the
   * rest of this service instance.
   */
  private volatile boolean cancelled;

  public Audio303327_PlaylistManager()
  {
    super("Audio303327_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null if the file is stale, missing, unreadable, cancelled or failed. On cancel no
   * status is set here, so the caller's LOADING remains; a failed read is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistReader = new Playlist.PlaylistLoader();
    if (playlistReader != null)
      try
      {
        // The clock is read before the load, so age is measured from the start of the read back to
        // the reader's timestamp.
        long now = System.currentTimeMillis();
        playlistReader.load(this, filename);
        if ((!playlistReader.isCancelled()) && (!playlistReader.hasFailed()))
        {
          long age = now - playlistReader.timestamp;
          // A maxAgeMillis of zero or less turns the age check off, and a negative age (a
          // timestamp later than now) counts as stale. Example: with the one-day default of
          // 86,400,000 ms, a timestamp 25 hours old gives 90,000,000 and therefore STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistReader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (playlistReader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Reads the value persisted by setStatus, so code outside the service can query it. A missing
   * STATUS entry yields UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus= PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains("STATUS"))
    {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    else
    {
      return PlaylistStatus.UNKNOWN;
    }
    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED with the filename. Bad input or an IOException ends in ERROR_SAVING and an
   * ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistReader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistReader == null)
        return;
      try
      {
    	this.playlistReader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a broadcast sent after this call is seen by receivers together
   * with the new stored status.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reports the current status, so callers set the failure status first. The filename and playlist
   * id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running save is left alone. Otherwise a pending or running reader is marked CANCELLED and
    // a pending or running expander is cancelled, so no work continues after the service stops.
    if ((status != PlaylistStatus.SAVING) && (playlistReader != null) && ((playlistReader.isPending()) || (playlistReader.isRunning())))
      playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the read. Without the max-age extra, the limit defaults to
        // one day.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loaded = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load and overrides a successful read, reporting
          // CANCELLED_LOADING instead.
          if ((cancelled) || (((playlistReader != null) && (playlistReader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (loaded != null)
          {
            if (loaded != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so that receivers calling getCurrentPlaylist get the
              // loaded playlist.
              currentPlaylist = loaded;
              loadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadedIntent);
            }
            return;
          }
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(notLoadedIntent);
          return;
        }
        // A null or empty filename skips loading and reports ERROR_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from a snapshot of the static playlist. Without one, the job ends in
        // ERROR_EXPANDING with no id.
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          // All four resource ids default to 0, which is not a valid resource id, so
          // getStringArray below throws Resources.NotFoundException unless each extra is supplied.
          int filesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A missing filename passes this test, but savePlaylist later rejects it with
          // ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // A cancel that arrived before expansion starts ends here, reporting the current
          // playlist's id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Title, author, description and artwork are copied from the current playlist
                // before expanding with the four resource arrays.
                Playlist.PlaylistExpander expander = playlistExpander;
                expander.title = current.title;
                expander.author = current.author;
                expander.description = current.description;
                expander.artwork = current.artwork;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Cancellation is checked after expanding and overrides a built result, so a cancelled
          // expansion never replaces currentPlaylist.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before broadcasting. The optional save runs afterwards, so
              // PLAYLIST_EXPANDED is sent before any PLAYLIST_SAVED.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        return;
      }
      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at this moment. With none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued. A CANCEL therefore reaches the
    // flags while an earlier LOAD or EXPAND is still running on the worker thread. The intent is
    // still passed on to super afterwards.
    if ((intent != null) && ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistReader != null)
    	  playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      // Stopping leads to onDestroy, which cancels anything still pending or running once more.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
