/*
 * Runs a screen that lists one fixed set of audio tracks, plays them through a bound AudioService
 * and offers shuffle, repeat, sharing, track details and setting a track as ringtone, notification
 * or alarm sound. The list comes either straight from resource arrays or, when it is expandable,
 * from Audio303330_PlaylistManager. The activity drives that manager with LOAD, EXPAND and SAVE
 * intents, and the results come back as broadcasts to PlaylistManagerReceiver. The activity's
 * playlist field and the service's own playlist are compared with isSamePlaylist, and most
 * controls act on the service only when both describe the same list. onStart binds the service and
 * registers three receivers, onStop undoes each of these, and shuffle and repeat choices live in
 * shared preferences and are read back whenever a mode is needed.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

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
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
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
 * The activity is the click listener for the player buttons and also the row click and row
 * context-menu listener for PlaylistAdapter, so every user action on the list or the controls
 * arrives in this class.
 */
public class Audio303330 extends AndromoActivity
    implements View.OnClickListener,
      PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextListener
{
  private static boolean cacheEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /**
   * Both are assigned in onCreate before any other method uses them; playTrackAt and the broadcast
   * handlers call recyclerView.getAdapter() without a null check on recyclerView.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private String statusText;
  private int toolbarColor;
  /**
   * ARGB tints for the control icons. applyToolbarTheme replaces both values once the toolbar
   * theme or swatch is known, and the shuffle and repeat indicators switch between them to show
   * whether a mode is on.
   */
  private int activeIconColor = 0xDFFFFFFF;
  private int inactiveIconColor = 0xDFFFFFFF;
  /**
   * True when the resource arrays describe a list that the manager service must expand; it decides
   * whether onStop saves the list and whether onRestart asks for a reload or re-expansion.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise; a null
   * value makes showRefreshSpinner defer its request through progressWhenReady.
   */
  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;

  /**
   * Records a spinner request that arrived before the options menu existed; onCreateOptionsMenu
   * replays it once refreshMenuItem has been found, and hideRefreshSpinner clears it.
   */
  private boolean progressWhenReady;

  /**
   * Set in onCreate to whether no saved state bundle was given, so a recreation after rotation
   * never starts track 0 on its own.
   */
  private boolean initialLoadPending;
  private boolean retainingInstance;

  /**
   * The list shown in the RecyclerView. It can be a different object from the service's playlist;
   * isSamePlaylist decides whether the two describe the same list, and onServiceConnected replaces
   * this field with the service's object when they do.
   */
  private Playlist playlist;

  /**
   * Set when the bound service connects and cleared only in onDestroy. Handlers test it for null
   * because the controls can be used before the first connection completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService cacheService;
  private AudioCacheStore cacheStore;
  private boolean cacheServiceBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * bindService returns before onServiceConnected runs, so two flags are kept: bindRequested is
   * true from the bind call until onStop unbinds and stops onStart or playTrackAt from binding
   * twice, while serviceBound is true only between connection and disconnect or unbind.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Cancelled and dropped in onStop; the task's loops check isCancelled on every item, so
   * cancel(true) ends a running pass early.
   */
  private CacheSyncTask cacheSyncTask;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  /**
   * -1 means not yet resolved. onCreate fills it from AppLabelResolver.getDefault, and both share
   * paths fall back to the resolved label when no title text could be built.
   */
  int appLabelResId = -1;

  private PlayerMode playerType = PlayerMode.STREAM;

  /**
   * -1 marks that no sound request is pending. Both values carry a request across the asynchronous
   * permission dialog and the system settings screen, and every path that ends a request, granted,
   * refused or cancelled, resets them to -1.
   */
  private int pendingRequestType = -1;
  private int pendingPosition = -1;

  /**
   * Decide which context menu entries are added and whether the matching selection is acted on;
   * the ringtone entry also needs telephony on the device.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  /**
   * Controls whether onCreateOptionsMenu keeps the share entry as an action button with an icon or
   * removes it from the menu.
   */
  private boolean showShareAction = true;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted from
   * background task callbacks run on the UI thread and may touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Created once and reused by showToast, so rapid mode changes replace the shown text instead of
   * queueing a row of separate toasts.
   */
  private Toast toast = null;

  private int displayRotation = -1;

  /**
   * File names handed to the manager and cache services; the playlist file is read by LOAD and
   * written by SAVE and, with SAVE_AFTER_EXPANDING set, after EXPAND.
   */
  private static final String PLAYLIST_FILENAME = "Audio303330_playlist.json";
  private static final String CACHE_FILENAME = "Audio303330_cache.dat";

  /**
   * Receives the AudioService binding, stores the service, refreshes the seek bar and then
   * reconciles the two playlists. If the service already holds the same non-empty list, its
   * instance replaces the local one so both share the current index and state; if the service
   * holds no list, it receives the local one. The shuffle and repeat indicators are refreshed at
   * the end in every case.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      ServiceBinder binder = (ServiceBinder) iBinder;

      audioService = (AudioService) binder.serviceRef.get();
      // serviceBound must be true before updateSeekBar and playTrackAt run below, because
      // playTrackAt binds again whenever the flag is false.
      serviceBound = true;

      updateSeekBar();

      // A paused service starts the blinking time text, matching what AudioServiceReceiver does
      // when a Paused broadcast arrives while the activity is in front.
      if (audioService.getState() == AudioService.State.Paused)
      {
        if (blinkHelper != null) blinkHelper.start();
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        // When the service holds a different non-empty list, neither branch runs: the service
        // keeps its own list and this activity only shows its local one.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Adopting the service's object means later changes such as setCurrentIndex on this
            // field are seen by the service without another setPlaylist call.
            playlist = servicePlaylist;

            // The same startIndex and autoplay values are applied at each playlist handoff in this
            // activity, so the service's start behaviour does not depend on which path connected
            // it first.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // The one-shot first-launch flag is also consumed in setupPlaylistAdapter. Whichever of
        // the two first sees both a playlist and a service plays track 0 if the service is
        // stopped, or paused on a different list, and clearing it keeps later reconnects from
        // restarting playback.
        if (initialLoadPending)
        {
          if (audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrackAt(0);
          }
          initialLoadPending = false;
        }
      }

      // The indicators read the stored modes, so they are refreshed here even when no playlist has
      // arrived yet.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect the cache index is loaded from CACHE_FILENAME. A disconnect also drops the current
   * cache store.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      ServiceBinder binder = (ServiceBinder) iBinder;

      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;

      cacheService.queueCacheFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      cacheServiceBound = false;
      cacheStore = null;
    }
  };

  /**
   * Walks the playlist on a background thread and brings the cache service's per-URL records in
   * line with what is on disk and what the player is doing. A record is marked unavailable when
   * caching is off or its file is gone, queued items start downloading when auto-download is on,
   * and play states follow the service's current item. It returns whether any record changed, so
   * onPostExecute redraws the list once instead of once per change.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute; doInBackground dereferences it without a null check.
     */
    Audio303330 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean atLeastOneChanged = false;
      AudioItem item;
      String url;
      CacheItem cacheInfo;
      CacheItem.Status cacheState;

      if (activity.playlist != null && activity.cacheService != null)
      {
        // Both policy values are read once per pass; the local cacheEnabled shadows the static
        // field of the same name inside this method.
        boolean cacheEnabled = CachePolicy.isCachingEnabled();
        boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          // When the service plays some other list, an empty item is used as current so that no
          // entry of this list matches it below.
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          AudioItem audioServiceCurrentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          boolean isCurrentItem;

          int length = activity.playlist.size();
          // isCancelled is tested before each item, so cancel(true) from onStop stops the walk at
          // the next item.
          for (int i = 0; i < length && !isCancelled(); ++i)
          {
            item = activity.playlist.getItem(i);
            // Null entries are skipped; the loop carries on to the end of the list.
            if (item == null) continue;

            url = item.uri;
            isCurrentItem = item.matches(audioServiceCurrentItem);

            if (activity.cacheService.hasItem(url))
            {
              cacheInfo = activity.cacheService.getItem(url);

              if (cacheInfo.available)
              {
                // An entry stays available only when caching is enabled, the URL is non-empty and
                // the cached file still exists at the path the cache service reports for it.
                if (!cacheEnabled || activity.cacheService == null || url == null || url.length() == 0 || !new File(activity.cacheService.getPath(url)).exists())
                {
                  activity.cacheService.setAvailable(url, false);
                  atLeastOneChanged = true;
                }
              }

              cacheState = cacheInfo.state;

              // A QUEUED record starts a download only when auto-download is on, the item is
              // downloadable and it is not a live stream. Example: with auto-download off a queued
              // item stays QUEUED, because the next branch only handles PLAYING and STREAMING.
              if (queueEnabled && cacheState == CacheItem.Status.QUEUED)
              {
                if (item.isDownloadable() && !item.source.isLiveStream())
                {
                  activity.cacheService.download(item.uri, false, false);
                }
              }
              else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) && (!isPlaylistPlaying || !isCurrentItem))
              {
                // A record left in PLAYING or STREAMING for an item that is no longer the
                // service's current item of this list is reset to STOPPED.
                activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                atLeastOneChanged = true;
              }
            }

            // The current item's status is then taken from the live service state, even when it
            // had no record before. A stopped service is neither playing nor paused, so the status
            // is left unchanged.
            if (isPlaylistPlaying && isCurrentItem)
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                  atLeastOneChanged = true;
                }
                else
                {
                  activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                  atLeastOneChanged = true;
                }
              }
              else if (activity.audioService.isPaused())
              {
                activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                atLeastOneChanged = true;
              }
            }
          }
        }
        else
        {
          // Without a bound service only file availability can be checked; play states are left as
          // they are.
          int length = activity.playlist.size();
          for (int i = 0; i < length && !isCancelled(); ++i)
          {
            item = activity.playlist.getItem(i);
            if (item != null)
            {
              url = item.uri;

              if (activity.cacheService.hasItem(url))
              {
                cacheInfo = activity.cacheService.getItem(url);

                if (cacheInfo.available)
                {
                  if (!cacheEnabled || activity.cacheService == null || url == null || url.length() == 0 || !new File(activity.cacheService.getPath(url)).exists())
                  {
                    activity.cacheService.setAvailable(url, false);
                    atLeastOneChanged = true;
                  }
                }
              }
            }
          }
        }
      }

      // Returned as an Object through the raw AsyncTask signature and cast back to Boolean in
      // onPostExecute.
      return atLeastOneChanged;
    }

    @Override
    protected void onPostExecute(Object o)
    {
      Boolean result = (Boolean) o;

      // The adapter is redrawn only when some record changed, and never after the task was
      // cancelled.
      if (!isCancelled() && result)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled()
    {

    }
  }


  /**
   * Each tick flips the current-time text between visible and invisible, which makes it blink
   * while paused; BlinkController owns the timing. stopBlinking forces the text visible again so
   * it never ends in the hidden phase.
   */
  private BlinkController blinkHelper = new BlinkController(new Runnable()
  {
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and the time text, then posts itself again one
   * second later while the service is playing. When playback stops the chain ends; updateSeekBar
   * starts a new one.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPositionMillis = audioService.getCurrentPosition();

          // -1 means the service reports no position. The bar still receives -1, which SeekBar
          // clamps to its minimum, while the text shows 0:00.
          if (currentPositionMillis != -1)
          {
            seekBar.setProgress(currentPositionMillis);
            setCurrentTimeText(TimeFormat.format(currentPositionMillis));
          }
          else
          {
            seekBar.setProgress(currentPositionMillis);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            // Each run schedules at most one further run, and only while playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private boolean blinkVisible = false;

  /**
   * Text for the track details dialog. handleTrackInfo or the local info callback fills these
   * fields, onSaveInstanceState stores them and onCreate restores them so the dialog can be
   * rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoShoutcast;
  String trackInfoDescription;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;

  /**
   * Vertical scroll offset of the dialog's content, captured when state is saved and reapplied in
   * onPrepareDialog once the text has been laid out.
   */
  int trackInfoScrollY;
  /**
   * The item whose details are being fetched. It is set while the progress dialog is up and saved
   * with the instance state so the request can be found again after recreation.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's URL in differsFromLastBadHtml; when they are equal the network
   * fetch is skipped and the dialog gets only the item's own title and description.
   */
  volatile String lastBadHtml;

  /**
   * True from the moment the details dialog is shown until it is closed with OK or cancelled. It
   * is saved across recreation and, in onCreate, sets the playlist reload age to zero.
   */
  boolean showingTrackInfo;

  /**
   * Inflated in onCreateDialog for the details dialog and filled in onPrepareDialog; null until
   * that dialog has been created once.
   */
  private View trackInfoView;

  /**
   * Stores the first completely visible row, or 0 when no row is fully visible, so
   * delayedAdapterSetup can scroll back to it. With a playlist the player state name and the
   * current index are stored too. commit writes synchronously, so the values are on disk before
   * onPause returns.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the manager service to read PLAYLIST_FILENAME, passing maxAgeMilliseconds as the maximum
   * accepted age of the saved file. The answer comes later as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.action.LOAD",
            null,
            this,
            Audio303330_PlaylistManager.class);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(i);
  }

  /**
   * Builds a playlist description with id, shuffle and repeat modes and owner class and publishes
   * it through the manager's static setter before the intent goes out, because the intent itself
   * carries only resource ids and flags. The manager expands the tracks named by the four resource
   * arrays, saves them to PLAYLIST_FILENAME and answers with PLAYLIST_EXPANDED or ERROR; the
   * refresh spinner shows until then.
   */
  private void expandPlaylist()
  {
    Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio303330_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.playlistId = "Audio303330/playlist_786223_504518_303330";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio303330_PlaylistManager.setCurrentPlaylist(expander.build());

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303330_track_files);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303330_track_titles);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303330_track_descriptions);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303330_track_types);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);

    showRefreshSpinner();
  }

  /**
   * Publishes the current list through the manager's static slot, then asks the service to write
   * it to PLAYLIST_FILENAME. Completion is announced by PLAYLIST_SAVED, which
   * PlaylistManagerReceiver receives without acting on it.
   */
  private void savePlaylist()
  {
    Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.action.SAVE",
            null,
            this,
            Audio303330_PlaylistManager.class);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Audio303330_PlaylistManager.setCurrentPlaylist(playlist);

    startService(i);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
   * keeps one adapter instance across loads and expansions. The saved scroll position is reapplied
   * on every call, and the first-launch play described in onServiceConnected may happen here when
   * the service is already connected.
   */
  private void setupPlaylistAdapter()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        // The activity is passed three times: as context, as the row click listener and as the row
        // context-menu listener.
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303330);

        recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      delayedAdapterSetup();

      if (initialLoadPending && playlist != null && audioService != null)
      {
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
        {
          playTrackAt(0);
        }

        initialLoadPending = false;
      }
    }
  }

  /**
   * Scrolls to the row index stored by saveListPosition, or to row 0 when nothing has been stored
   * yet.
   */
  private void delayedAdapterSetup()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Looks the seek bar up again on every call because onStop clears the field. The bar is enabled
   * only while the service plays this activity's list; then it takes the track duration as maximum
   * and the current position as progress, and starts progressUpdater when playing. The change
   * listener is installed again on each call and seeks only for moves made by the user.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService != null && isPlaylistPlaying())
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          int duration = audioService.getDuration();
          // Max is set before progress so that a position beyond the previous maximum is not
          // clamped to it.
          seekBar.setMax(duration);

          // The title is taken from the service only while the cached view is null, as after
          // onStop or playTrackAt, so a title already set by a broadcast is not replaced.
          if (trackTitleView == null)
          {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }

          int currentPositionMillis = audioService.getCurrentPosition();

          if (currentPositionMillis != -1)
          {
            seekBar.setProgress(currentPositionMillis);
            setCurrentTimeText(TimeFormat.format(currentPositionMillis));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          duration = audioService.getDuration();

          if (duration != -1)
          {
            setTotalTimeText(TimeFormat.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // An unprepared track shows an empty bar, which stays enabled.
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                // For another list the text follows the thumb, but the service is not asked to
                // seek.
                if (isPlaylistPlaying())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
              }
            }
          }

          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseVisibility(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Shows exactly one of the play and pause buttons. Pause shows only when the caller reports
   * playing and the service's list is this one; example: while the service plays another list, the
   * play button is shown even though audio is running.
   */
  private void updatePlayPauseVisibility(boolean isPlaying)
  {
    if (isPlaying && isPlaylistPlaying()) isPlaying = true;
    else isPlaying = false;

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Keeps statusText equal to the displayed title so it can be saved, restored and compared with
   * the no-track text by the broadcast handlers.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Applies the mode to the local list and to the service's list, then updates the indicator,
   * stores the mode under PLAYLIST_MODE and shows explainer as a toast when it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String explainer)
  {
    // Change the mode in the current Playlist instance.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Turning shuffle on reshuffles the local order on every call, even when shuffle was
        // already on.
        playlist.shuffle();
      }
    }

    // Change the mode in the AudioService's Playlist instance.
    Playlist serviceCurrentList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceCurrentList != null)
    {
      serviceCurrentList.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean regenerateShuffleList;

        if (playlist != null)
        {
          // The service list is reshuffled only when its tracks differ from the local list's
          // tracks; a null local list always leads to a reshuffle.
          regenerateShuffleList = !serviceCurrentList.hasSameTracks(playlist);
        }
        else
        {
          regenerateShuffleList = true;
        }

        if (regenerateShuffleList)
        {
          // Create the shuffle list.
          serviceCurrentList.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // Save the shuffle mode to the shared preferences.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (explainer != null && explainer.length() > 0)
    {
      showToast(explainer);
    }
  }

  /**
   * Returns the stored mode, SEQUENTIAL when nothing has been stored. valueOf throws
   * IllegalArgumentException for an unknown stored name. The playlist, service and SEQUENTIAL
   * fallbacks below are reached only if getSharedPreferences returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = null;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        result = audioService.getShuffleMode();
      }
      else
      {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * SEQUENTIAL and any other mode not listed show the plain shuffle icon in the inactive colour;
   * SHUFFLE only changes the tint to the active colour and keeps the drawable already set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (view != null)
    {

      switch (mode)
      {
        default:
        case SEQUENTIAL:
        {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SHUFFLE:
        {
          view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The service's repeat mode goes through its setter, while the local list's field is assigned
   * directly. The mode is then stored under REPEAT_MODE in the same preferences file as the
   * shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String explainer)
  {
    // Change the mode in the AudioService's Playlist instance.
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    // Change the mode in the current Playlist instance.
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    // Save the repeat mode to the shared preferences.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (explainer != null && explainer.length() > 0)
    {
      showToast(explainer);
    }
  }

  /**
   * Same lookup order as getShuffleMode, with OFF as the default; an unknown stored name makes
   * valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        result = audioService.getRepeatMode();
      }
      else
      {
        result = Playlist.RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the active colour. The icon shape tells one track from all
   * tracks and the tint tells on from off.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

    if (view != null)
    {
      switch (mode)
      {
        default:
        case OFF:
        {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ONE_TRACK:
        {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ALL_TRACKS:
        {
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The pending fields hold the request until the permission result arrives asynchronously.
   * requestType doubles as the permission request code, so it must be one of the
   * REQUEST_CODE_SET_* values that onRequestPermissionsResult switches on. position is
   * the list position chosen in the context menu.
   */
  private void setSoundWithPermission(int requestType, int position)
  {
    pendingRequestType = requestType;
    pendingPosition = position;

    // Check if we have write external storage permission
    if (ContextCompat.checkSelfPermission(Audio303330.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog appears when the system reports that an explanation should be shown.
      // OK requests the permission again with the stored request type as request code, while
      // Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio303330.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {

        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    switch (which)
                    {
                      case Dialog.BUTTON_POSITIVE:
                      {
                        ActivityCompat.requestPermissions(Audio303330.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                      }
                      break;

                      default:
                      {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                      }
                      break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                  }
                });
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    }
    else
    {
      // With storage permission already granted, the request type maps straight to a
      // RingtoneManager type and the service starts at once; the pending fields are cleared
      // because no permission callback will follow.
      switch (requestType)
      {
        case REQUEST_CODE_SET_RINGTONE:
        {
          startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case REQUEST_CODE_SET_NOTIFICATION_SOUND:
        {
          startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case REQUEST_CODE_SET_ALARM_SOUND:
        {
          startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingRequestType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Checks in turn for mounted external storage, a playlist, a valid position and a non-null item,
   * and shows a long toast naming the first failed check. Live streams are refused, and a phone
   * ringtone also needs telephony while notification and alarm sounds do not. On success the item,
   * the playlist folder and the sound type go to SetRingtoneService.
   */
  private void startSetRingtoneService(int position, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;

        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        else
        {
          item = null;
        }

        if (item != null)
        {
          if (item.source.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
          {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_TYPE", soundType);

            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Marks index as current in the local list, hands the list to the service and sends the play
   * action with TRACK_INDEX. The item is looked up through the adapter, so nothing is sent before
   * setupPlaylistAdapter has run or when the adapter has no item at that index.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    // recyclerView is assigned in onCreate, which always runs before the row clicks and the
    // service connection that lead here.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);

        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing the cached view makes the next updateSeekBar take the title from the service
        // for the new track.
        trackTitleView = null;

        // When the service is not bound, the play intent is also used to bind, and
        // onServiceConnected refreshes the seek bar; when bound, the refresh happens here.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updateSeekBar();
        }
      }
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Expands the refresh item's action view to show progress. Before the options menu exists it
   * only sets progressWhenReady, which onCreateOptionsMenu checks later.
   */
  private void showRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears progressWhenReady, so a spinner requested before the menu existed is not shown
   * after the work has ended.
   */
  private void hideRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Builds the string audio_event from a constant at run time.
   */
  private static String getAudioEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, so callers may pass only those three types.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String result;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        result = getString(R.string.ringtone);
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION:
      {
        result = getString(R.string.notification_sound);
        break;
      }

      case RingtoneManager.TYPE_ALARM:
      {
        result = getString(R.string.alarm_sound);
        break;
      }

      default:
      {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return result;
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * False when either the service or the local list is missing; otherwise true when the service's
   * list describes the same playlist, whatever the play state. Example: a paused or stopped
   * service holding this list still counts.
   */
  private boolean isPlaylistPlaying()
  {
    boolean result = false;

    if (audioService != null && playlist != null)
    {
      Playlist list = audioService.getPlaylist();
      result = playlist.isSamePlaylist(list);
    }

    return result;
  }

  /**
   * Sets the active icon colour from the argument or the toolbar theme and derives the inactive
   * colour, then tints every control in the music bar. With color -1 and no toolbar theme
   * attribute, activeIconColor keeps its previous value and the inactive colour equals it.
   */
  private void applyToolbarTheme(int color)
  {
    // -1 means: take the colour from the toolbar theme.
    if (color == -1)
    {
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (resId != 0)
      {
        activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, resId));
      }
    }
    else
    {
      activeIconColor = color;
    }

    inactiveIconColor = activeIconColor;

    // The inactive colour starts equal to the active one and becomes the theme's secondary text
    // colour, computed with the active colour passed in, when the theme attribute resolves.
    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0)
    {
      inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), activeIconColor);
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null)
    {
      playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null)
    {
      pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(activeIconColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(activeIconColor);
    }

    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null)
    {
      prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null)
    {
      nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    // Both indicators are tinted inactive here; updateShuffleIndicator and updateRepeatIndicator
    // switch them to the active colour when a mode is on.
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(activeIconColor);
    }
  }

  /**
   * Returns false only for a device whose phone type is NONE; when no TelephonyManager is
   * returned, the device counts as having telephony.
   */
  private boolean hasTelephony()
  {
    boolean result = true;

    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    {
      result = false;
    }

    return result;
  }

  /**
   * Does nothing until currentTimeView has been looked up, because the visibility reset needs the
   * view.
   */
  private void stopBlinking()
  {
    if (blinkHelper != null && currentTimeView != null)
    {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Brings the service's playlist state over to the newly loaded list and hands that list to the service.
  private void syncServicePlaylist(Playlist newList)
  {
    if (audioService != null && newList != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        // When the service list does not match the activity's current list but describes the same
        // playlist, the service's position is carried over to the new list before the handoff.
        if (!servicePlaylist.matches(playlist))
        {
          // A service holding some other playlist keeps it; the method returns before setPlaylist
          // is called.
          if (!servicePlaylist.isSamePlaylist(newList))
          {
            return;
          }

          int serviceIndex = servicePlaylist.getCurrentIndex();
          // If the service list's stored index no longer points at the service's current item,
          // that item is searched in the new list, first as an item and then by URI, giving -1
          // when it is absent or when there is no current item.
          if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
          {
            AudioItem serviceAudioItem = audioService.getCurrentItem();

            if (serviceAudioItem != null)
            {
              serviceIndex = newList.indexOf(serviceAudioItem);
              if (serviceIndex == -1)
              {
                serviceIndex = newList.indexOfUri(serviceAudioItem.uri);
              }
            }
            else
            {
              serviceIndex = -1;
            }
          }

          // An index that is not valid in the new list leaves the new list's current index
          // unchanged.
          if (newList.isValidIndex(serviceIndex))
          {
            newList.setCurrentIndex(serviceIndex);
          }
        }

        // The service's player state is copied so the rows can show it, even when the two lists
        // already matched.
        newList.playerState = audioService.getState();
      }

      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }

  /**
   * Runs on the fetch task's callback: it clears the task fields at once and builds the dialog
   * text on the handler's thread. A null or empty result shows only the item title with no server
   * block; otherwise the stream's song title is added after a blank line and a status block with
   * listener counts and bitrate is built. Artist, album and year are always empty on this path.
   */
  void handleTrackInfo(final AudioItem item, final DownloadResult result)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          // removeDialog drops the progress dialog entirely, so the next showDialog call builds it
          // again through onCreateDialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          if (result == null || result == DownloadResult.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            String newline = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0)
            {
              // Example: item title "Morning" and song title "Tune" give "Morning", a blank line,
              // then "Tune"; an empty song title leaves just "Morning".
              trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            // serverStatus 0 means offline, and any other value means online. Listener counts and
            // bitrate each follow on their own line.
            trackInfoShoutcast = (result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    newline + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    newline + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    newline + getString(R.string.metadata_bitrate, result.bitrate);
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          differsFromLastBadHtml(item.uri);
        }
      });
    }
  }

  private boolean differsFromLastBadHtml(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; back or a
   * touch outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

    dialog.show();
  }

  /**
   * Null or empty messages are ignored, so callers may pass an absent explainer.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Stores the pending request, then asks the user to allow changes to system settings. OK opens
   * the system screen for this package with REQUEST_CODE_CAN_WRITE_SETTINGS and onActivityResult
   * resumes the request if the permission was given; Cancel or back clears the pending request.
   */
  private void requestWriteSettingsThenSet(int requestType, int position)
  {
    pendingRequestType = requestType;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case Dialog.BUTTON_POSITIVE:
                  {

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.mosquito"));

                    startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                  }
                  break;

                  default:
                  {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                  }
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestType = -1;
                pendingPosition = -1;
              }
            });
  }

  /**
   * On M and later the answer comes from Settings.System.canWrite for this context.
   */
  private boolean canWriteSettings()
  {
    boolean result;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    else
    {
      // Earlier versions don't need WRITE_SETTINGS permission to setAsRingtone.
      result = true;
    }

    return result;
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);

  }

  /**
   * Saves the details dialog state, the item of a running fetch, the refresh-menu flags and the
   * status text. The scroll offset is read from the live view and written only while the dialog is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle saveState)
  {
    super.onSaveInstanceState(saveState);

    if (pendingTrackInfoItem != null)
    {
      saveState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }

    saveState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

    saveState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        saveState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
      }
    }

    saveState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    saveState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    saveState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    saveState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    saveState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    saveState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    saveState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);

    saveState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

    saveState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    saveState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * Sets up the controls and the list, restores saved state and then obtains the playlist. While
   * the manager is idle, an expandable list is loaded from file and a fixed list is built from
   * resources at once; while it is busy, only the flags are set and its broadcast will deliver the
   * list. Binding the service is left to onStart.
   */
  @Override
  public void onCreate(Bundle state)
  {
    super.onCreate(state);

    setToolbarTitle(R.string.Audio303330_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout, so the buttons inside it
      // are found by their ids below.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    // The layout must contain R.id.recycler, since the next calls use the result without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean haveTrackInfo = false;

    if (appLabelResId == -1)
    {
      appLabelResId = AppLabelResolver.getDefault(this);
    }

    // Values saved by onSaveInstanceState come back here; the title goes through setTrackTitle so
    // the view shows the restored text at once.
    if (state != null)
    {
      showingTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO);

      lastBadHtml = state.getString(STATE_LAST_BAD_7_HTML);

      pendingTrackInfoItem = (AudioItem) state.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) haveTrackInfo = true;

      trackInfoTitle = state.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = state.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = state.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);

      trackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL, 0);

      statusText = state.getString(STATE_STATUS_TEXT);
      if (statusText != null) setTrackTitle(statusText);

      progressWhenReady = state.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = state.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }

    initialLoadPending = state == null;

    // While the manager is already loading or expanding, its broadcast will deliver the list, so
    // no second job is started.
    if (!Audio303330_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio303330_track_types,
              R.array.Audio303330_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // Saved playlists older than one day are reloaded, unless track info is being shown.
        long ageLimit = showingTrackInfo || haveTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;

        loadPlaylist(ageLimit);
      }
      else
      {
        // A non-expandable list is built synchronously from the four resource arrays with the
        // stored modes and shown straight away.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio303330/playlist_786223_504518_303330";

        expander = expander.fromResources(this,
                R.array.Audio303330_track_files,
                R.array.Audio303330_track_titles,
                R.array.Audio303330_track_descriptions,
                R.array.Audio303330_track_types);

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        playlist = expander.build();

        setupPlaylistAdapter();
      }
    }
    else
    {
      // The flags are recomputed only on a fresh start; after recreation the restored values are
      // kept.
      if (state == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio303330_track_types,
                R.array.Audio303330_track_files);

        needRefreshAction = playlistExpandable;
      }

      // Shows the spinner again for an expansion still running from before this activity instance
      // existed.
      if (Audio303330_PlaylistManager.isExpanding(this))
      {
        showRefreshSpinner();
      }
    }

    // Volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a foreground
    // colour.
    applyToolbarTheme(-1);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * On return from the stopped state, only an expandable list is refreshed, chosen by the
   * manager's status: EXPANDED expands again and SAVED reloads the file with a one-day maximum
   * age; other states do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdLoader.reload();

      PlaylistStatus status = Audio303330_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Binds the service unless a bind is already pending, then registers the three receivers. Each
   * receiver field doubles as an is-registered flag, so a repeated onStart never registers twice
   * and onStop unregisters only what was registered.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerMode(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.audio.action.START", null, Audio303330.this, AudioService.class);
      intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);

      // BIND_AUTO_CREATE creates the service if needed; this path does not call startService, so
      // playback is started only by the play intents.
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR");
      // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so plain
      // broadcasts are received.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // On a first start the service is not connected yet and the bar is disabled;
    // onServiceConnected calls this again.
    updateSeekBar();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The row position is saved on every pause so that returning, recreating or refreshing reopens
    // the list at the same row.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Reverses onStart: an expandable list is saved unless the manager is already saving or
   * expanding, the cache task is cancelled, the service is unbound and each receiver is
   * unregistered.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      if (!Audio303330_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (bindRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next updateSeekBar and setTrackTitle look them up again.
    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Cancels any running track info task and drops the pending item and the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the local list to the service and starts at the list's current index, or 0 without
   * a playlist. Prev and next go through the service only while it plays this list; otherwise they
   * move the local current index and redraw the rows without starting playback. Shuffle toggles
   * between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);

          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
          startService(intent);

          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlaylistPlaying())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();

          RecyclerView.Adapter rAdapter = recyclerView.getAdapter();

          if (rAdapter != null)
          {
            rAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistPlaying())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter rAdapter = recyclerView.getAdapter();

          if (rAdapter != null)
          {
            rAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }

          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }

          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }

          default:
            break;
        }
      }
    }
  }

  /**
   * The share entry becomes an action button when showShareAction is set. The refresh entry exists
   * only when needRefreshAction is set, and a spinner requested before the menu existed is shown
   * now that the entry can be found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady)
      {
        showRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the radio entries that match the stored shuffle and repeat modes each time the menu is
   * prepared, so changes made with the indicator buttons show in the menu too.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu shuffleModeMenu = item.getSubMenu();
      if (shuffleModeMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int radioItem;

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          radioItem = R.id.shuffle_mode_off;
        }
        else
        {
          radioItem = R.id.shuffle_mode_on;
        }

        MenuItem menuItem = shuffleModeMenu.findItem(radioItem);

        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu repeatModeMenu = item.getSubMenu();
      if (repeatModeMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int radioItem;

        switch (repeatMode)
        {
          default:
          case OFF:
          {
            radioItem = R.id.repeat_mode_off;
            break;
          }

          case ONE_TRACK:
          {
            radioItem = R.id.repeat_mode_single;
            break;
          }

          case ALL_TRACKS:
          {
            radioItem = R.id.repeat_mode_all;
            break;
          }
        }

        MenuItem menuItem = repeatModeMenu.findItem(radioItem);

        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;

    switch (item.getItemId())
    {
      case R.id.share:
      {
        String currentTitle = "";

        // The share text prefers the service's now-playing title and adds the current item's URL
        // when the item allows it; without a prepared service it uses the local current item, and
        // an empty result falls back to the app label.
        if (audioService != null && audioService.isPrepared())
        {
          String serviceTitle = audioService.getNowPlayingText();

          // The no-track placeholder counts as having no title.
          if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
          {
            currentTitle = getString(R.string.listening_to, serviceTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl())
          {
            if (currentTitle.length() > 0) currentTitle += " ";
            currentTitle += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          currentTitle = buildListeningText(playlist.getCurrentItem());
        }

        if (currentTitle.length() == 0)
        {
          currentTitle = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
        }


        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
        startActivity(intent);

        result = true;
      }
      break;

      case R.id.refresh:
      {
        // The row position is saved first so the expanded list reopens at the same row.
        saveListPosition();

        expandPlaylist();

        getAudioEventName();
        getActivityTitleForAnalytics();
        result = true;
      }
      break;

      case R.id.shuffle_mode_off:
      {
        // Shuffle entries leave result false, so the base class is also offered these items; the
        // repeat entries below set it only when a playlist exists.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;

      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
      }
      break;

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
      }
      break;

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
      }
      break;

      case R.id.stop:
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        result = true;
      }
      break;

      case R.id.goto_current_track:
      {
        // Always reports that there is no current track and consumes the selection.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        result = true;
      }
      break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // The result carries only the request code, so the list position comes from
    // pendingPosition. A denied permission does nothing visible.
    switch (requestCode)
    {
      case REQUEST_CODE_SET_RINGTONE:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case REQUEST_CODE_SET_NOTIFICATION_SOUND:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case REQUEST_CODE_SET_ALARM_SOUND:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // The pending request is cleared after every result, including codes passed on to the base
    // class.
    pendingRequestType = -1;
    pendingPosition = -1;
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored; any other row starts playing at once.
    if (position >= 0)
    {
      playTrackAt(position);

      getAudioEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Every entry uses the row position as item id and the action as group id, which
   * onContextItemSelected reads back. An invalid position leaves the menu empty, and the details
   * entry is added only for a non-null item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (allowRingtone && hasTelephony()) menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (allowNotificationSound) menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (allowAlarmSound) menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (allowShare) menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * The position comes back as the item id set when the menu was built and the group id selects
   * the action. An invalid position, or a group with no case here, goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = true;
    int position = item.getItemId();

    if (position != AdapterView.INVALID_POSITION)
    {
      switch (item.getGroupId())
      {
        case GROUP_PLAY:
        {
          playTrackAt(position);

          getAudioEventName();
          getActivityTitleForAnalytics();
        }
        break;

        case GROUP_STREAM:
        {
          playTrackAt(position);

          getAudioEventName();
          getActivityTitleForAnalytics();
        }
        break;

        case GROUP_PAUSE:
        {
          // Pause and stop act only while the service plays this list and the chosen row is that
          // list's current track.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;

        case GROUP_STOP:
        {
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;

        case GROUP_RESET_POSITION:
        {
          // Reset rewinds the service when the row is this list's current track, and clears the
          // stored progress of the row's URI whenever a cache service is bound; the rows are
          // redrawn only when something changed.
          if (audioService != null && playlist != null)
          {
            boolean changed = false;

            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(position), 0);
              }

              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }

            if (changed)
            {
              RecyclerView.Adapter rAdapter = recyclerView.getAdapter();

              if (rAdapter != null)
              {
                rAdapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        case GROUP_RINGTONE:
        {
          // Each sound type needs the write-settings permission first and then storage permission;
          // the request code carries the sound type through both steps.
          if (allowRingtone)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, position);
            }
            else
            {
              requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, position);
            }
          }
        }
        break;

        case GROUP_NOTIFICATION_SOUND:
        {
          if (allowNotificationSound)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
            }
            else
            {
              requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
            }
          }
        }
        break;

        case GROUP_ALARM_SOUND:
        {
          if (allowAlarmSound)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
            }
            else
            {
              requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM_SOUND, position);
            }
          }
        }
        break;

        case GROUP_SHARE:
        {
          Intent intent = null;

          if (allowShare)
          {
            if (playlist != null)
            {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null)
              {
                String text = buildListeningText(selectedItem);
                if (text.length() == 0)
                {
                  text = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
            {
              startActivity(intent);
            }
          }
        }
        break;

        case GROUP_INFO:
        {
          if (playlist != null)
          {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
              selectedItem.source.isLiveStream();

              // The item reaches onPrepareDialog through pendingTrackInfoItem, and preparing the
              // progress dialog starts the fetch.
              pendingTrackInfoItem = selectedItem;

              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
        break;

        case GROUP_DOWNLOAD_AND_PLAY:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
            {
              // With the cache service bound it is called directly; otherwise an intent starts
              // AudioCacheService with the URI and an autoplay flag, true here and false for plain
              // download.
              if (cacheService != null)
              {
                cacheService.download(audioItem.uri, false, true);
              }
              else
              {
                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD",
                        null ,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", true);
                startService(intent);
              }

              getAudioEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;

        case GROUP_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.download(audioItem.uri, false, false);
              }
              else
              {
                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD",
                        null ,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

        case GROUP_CANCEL_DOWNLOAD:
        {
          // Cancelling needs a bound cache service; unlike download and delete there is no intent
          // fallback, so without a binding nothing happens.
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

        case GROUP_DELETE_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCachedFile(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DELETE",
                        null ,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
        break;

        default:
        {
          result = super.onContextItemSelected(item);
        }
      }
    }
    else
    {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * For the details dialog, each section is filled from the trackInfo fields, and the heading,
   * divider and text of an empty section are hidden. For the progress dialog, the fetch that fits
   * the item is started: a network task for live streams, an asset task for packaged files and a
   * local task otherwise. Each fetch ends by removing the progress dialog and showing the details
   * dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // An empty title shows a placeholder text instead of hiding the section.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            textView.setText(trackInfoTitle);
          }
          else
          {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View view;

        view = trackInfoView.findViewById(R.id.artist_heading);
        View viewline = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (viewline != null) viewline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null) view.setVisibility(View.GONE);
          if (viewline != null) viewline.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.album_heading);
        viewline = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (viewline != null) viewline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null) view.setVisibility(View.GONE);
          if (viewline != null) viewline.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        viewline = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (viewline != null) viewline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null) view.setVisibility(View.GONE);
          if (viewline != null) viewline.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        viewline = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (viewline != null) viewline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (view != null) view.setVisibility(View.GONE);
          if (viewline != null) viewline.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        view = trackInfoView.findViewById(R.id.description_heading);
        viewline = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (view != null) view.setVisibility(View.VISIBLE);
          if (viewline != null) viewline.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog has laid out the text; scrolling
              // before layout would have no content height to scroll within.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (view != null) view.setVisibility(View.GONE);
          if (viewline != null) viewline.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      final AudioItem item = pendingTrackInfoItem;

      if (item != null)
      {
        if (item.source.isLiveStream())
        {
          // A live stream whose URL equals lastBadHtml skips the network fetch and is given the
          // empty result, so only its title and description appear.
          if (differsFromLastBadHtml(item.uri))
          {
            pendingTrackInfoItem = item;

            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(DownloadResult result)
              {
                handleTrackInfo(item, result);
              }
            });
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{item.uri});
          }
          else
          {
            handleTrackInfo(item, DownloadResult.empty());
          }
        }
        else
        {
          pendingTrackInfoItem = item;

          TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener()
          {
            @Override
            public void onTrackInfo(DownloadResult info)
            {
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);

              // The result is not read. Title, artist, album and year, like the description,
              // come from the list item.
              AudioItem source = item;
              // Example: an item with title "Rain", artist "X" and no album shows the title and
              // artist sections and hides the album and year sections.
              trackInfoTitle = source.title;
              trackInfoArtist = source.artist;
              trackInfoAlbum = source.album;
              trackInfoYear = source.year;
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };

          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
            trackInfoTask = assetTask;
            try
            {
              String filename;
              String assetFolder = playlist.folder;

              // The asset path is joined with the playlist folder when one is set: folder "sounds"
              // and uri "a.mp3" open "sounds/a.mp3", while a null or empty folder opens "a.mp3".
              if (assetFolder != null && !"".equals(assetFolder))
              {
                filename = assetFolder + "/" + item.uri;
              }
              else
              {
                filename = item.uri;
              }

              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the dialog is still completed through
              // handleTrackInfo with no result, posted to the handler.
              e.printStackTrace();

              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    handleTrackInfo(item, null);
                  }
                });
              }
            }
          }
          else
          {
            LocalInfoTask localTask = new LocalInfoTask(infoCallback);
            trackInfoTask = localTask;
            localTask.execute(new String[]{item.uri});
          }
        }
      }
      else
      {
        // With no item to fetch, removal of the progress dialog is posted to the handler instead
        // of happening while the dialog is being prepared.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Builds the two managed dialogs. The details dialog inflates trackInfoView and clears
   * showingTrackInfo on OK or cancel. The progress dialog, when cancelled, cancels a running fetch
   * and clears the pending item so it is not saved with the instance state.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        result = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which)
                  {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                    showingTrackInfo = false;
                  }
                })
                .create();
      }
      break;

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        result = dialog;

        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
      break;

      default:
      {
        result = super.onCreateDialog(id);
      }
    }

    return result;
  }

  /**
   * The result code from the settings screen is not read; canWriteSettings is asked again instead.
   * If permission is now given and a request is pending, the flow continues with the storage
   * permission step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_CODE_CAN_WRITE_SETTINGS:
      {
        if (canWriteSettings())
        {
          if (pendingRequestType != -1 && pendingPosition != -1)
          {
            setSoundWithPermission(pendingRequestType, pendingPosition);
          }
        }
        else
        {
          pendingRequestType = -1;
          pendingPosition = -1;
        }
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A background colour of -1 leaves the music bar background unchanged; the foreground colour
   * always goes to applyToolbarTheme, where -1 means the theme colour is used.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(foregroundColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio303330_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Builds the share text: the title, then whichever of artist, album and year exist,
   * comma-separated in parentheses, then the URI when the item allows it. Example: title "Rain",
   * artist "X", album "Night" and no year give "Rain (X, Night)". An item without a title uses its
   * URI, and a null item gives the text with an empty title.
   */
  private String buildListeningText(AudioItem item)
  {
    String fullTitle = "";

    if (item != null)
    {
      fullTitle = item.title;

      if (fullTitle != null && fullTitle.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear)
        {
          fullTitle += " (";
          if (hasArtist)
          {
            fullTitle += artist;

            if (hasAlbum)
            {
              fullTitle += ", " + album;
            }
            if (hasYear)
            {
              fullTitle += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            fullTitle += album;

            if (hasYear)
            {
              fullTitle += ", " + year;
            }
          }
          else if (hasYear)
          {
            fullTitle += year;
          }

          fullTitle += ")";
        }

        if (item.showsUrl())
        {
          if (fullTitle.length() > 0) fullTitle += " ";
          fullTitle += item.uri;
        }
      }
      else
      {
        fullTitle = item.uri;
        if (fullTitle == null || fullTitle.length() == 0)
        {
          fullTitle = "";
        }
      }
    }

    return getString(R.string.listening_to, fullTitle);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR".equals(action);
      }
    }
  }


  /**
   * Mirrors service broadcasts into the controls, but only while the service plays this activity's
   * list; broadcasts about other lists are dropped at the first check. State changes set play or
   * pause, blinking and the seek bar and redraw the rows, while position, title and error
   * broadcasts update the bar and the texts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (!isPlaylistPlaying()) return;

      String action = intent.getAction();

      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.STATE");
        intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
        // valueOf throws when the extra is missing or names no state.
        AudioService.State state = AudioService.State.valueOf(stateString);

        switch (state)
        {
          case Preparing:
          {
            // Preparing already shows the pause button and resets the bar and time before playback
            // begins.
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseVisibility(true);

            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          break;

          case Playing:
          {
            updateSeekBar();

            updatePlayPauseVisibility(true);

            stopBlinking();
          }
          break;

          case Paused:
          {
            updatePlayPauseVisibility(false);

            if (blinkHelper != null) blinkHelper.start();
          }
          break;

          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseVisibility(false);

            stopBlinking();

            // Stopping clears the title unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
          }
          break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no-track text. A non-empty text is blanked while the service
        // is stopped and the title shows something other than the no-track text.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else
        {
          boolean noTrack;
          if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            noTrack = true;
          }
          else
          {
            noTrack = false;
          }

          if (noTrack)
          {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.ERROR_MESSAGE");

        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * LOADED and EXPANDED both take the new list from the manager's static slot, apply the stored
   * modes, sync it with the service and rebuild the adapter. replaceServicePlaylist is decided
   * before the playlist field is replaced: the service gets the new list only if it held no list
   * or the old one. LOADED also saves the list and refreshes the seek bar, NOT_LOADED falls back
   * to expansion, and EXPANDED and ERROR_EXPANDING stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Load the Playlist instance and re-create the adapter.

        boolean replaceServicePlaylist = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The modes come from preferences rather than from the file, so a reload keeps the user's
        // current choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist newList = Audio303330_PlaylistManager.getCurrentPlaylist();
        if (newList != null)
        {
          playlist = newList;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          setupPlaylistAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded list is written back at once through the manager's save action.
          savePlaylist();
          if (replaceServicePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
          {
            if (blinkHelper != null)
            {
              blinkHelper.start();
            }
          }
        }
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Without a usable saved file a full expansion runs, which also shows the spinner.
        expandPlaylist();
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Re-create the adapter with the newly-expanded playlist.

        boolean replaceServicePlaylist = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist newList = Audio303330_PlaylistManager.getCurrentPlaylist();
        if (newList != null)
        {
          playlist = newList;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          setupPlaylistAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (replaceServicePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshSpinner();
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303330.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS");

        if (statusString != null)
        {
          // valueOf throws on an unknown status name; only ERROR_EXPANDING has a handler, which
          // stops the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_EXPANDING:
            {
              hideRefreshSpinner();
            }
            break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Ids of the managed dialogs passed to showDialog and removeDialog and switched on in
   * onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in only one of them
   * makes that value read back as absent after recreation.
   */
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * Preferences file for the shuffle and repeat modes, separate from the activity's own
   * preferences that hold the list position, player state and current track.
   */
  private static final String PREFS_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity";

  /**
   * Request codes for the storage permission request; each also names the sound type in
   * setSoundWithPermission and onRequestPermissionsResult.
   */
  private static final int REQUEST_CODE_SET_RINGTONE = 1;
  private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids. onCreateItemContextMenu adds only the ringtone, notification, alarm,
   * share and details entries, while onContextItemSelected also handles the play, stop, download
   * and reset groups.
   */
  private static final int GROUP_RINGTONE = 1;
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_INFO = 6;
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_STREAM = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET_POSITION = 18;
  private static final int GROUP_DELETE_DOWNLOAD = 19;

}
