/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, plays them through a bound
 * AudioService, keeps row cache states in line with AudioCacheService, and sets a chosen track as
 * ringtone, notification or alarm sound. The playlist is either built at once from resource arrays
 * or, when expandable, loaded and expanded by Audio303329_PlaylistManager, which answers through
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * three receivers; onStop saves, cancels the cache task, unbinds and unregisters them. Shuffle and
 * repeat modes live in shared preferences and are read back by loadShuffleMode and loadRepeatMode.
 * A sound request passes through the WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE steps, with
 * pendingRequestType and pendingPosition carrying it across dialogs and results.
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Pair;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Audio303329 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener
{
  /** Brings the cache states of the playlist's items in line with the player. */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * The activity whose playlist, cacheService and audioService fields are read; doInBackground
     * dereferences it without a null check, so it has to be set before execute.
     */
    Audio303329 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      // The result is true when any cache entry was changed, so that onPostExecute knows whether
      // the list needs redrawing.
      boolean dataSetChanged = false;
      // Without a playlist or a bound cache service there is nothing to sync, and false leaves the
      // list as drawn.
      if (owner.playlist == null || owner.cacheService == null)
      {
        return dataSetChanged;
      }

      // Both policies are read once per run, so every item in this pass is judged by the same
      // settings.
      boolean keepCache = CachePolicy.isCachingEnabled();
      boolean queueMode = CachePolicy.isAutoDownloadEnabled();
      AudioItem nowPlaying;
      if (owner.audioService != null)
      {
        // The current item counts only when the service holds this same playlist; otherwise each
        // row is compared with AudioItem.empty(), so thisIsNowPlaying stays false for all of them.
        boolean isSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
        nowPlaying = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
        int n = owner.playlist.size();
        for (int i = 0; i < n; ++i)
        {
          // Cancellation, which onStop requests, is checked per item so a long list stops part way
          // through instead of finishing the pass.
          if (isCancelled()) break;
          AudioItem item = owner.playlist.getItem(i);
          if (item == null) continue;
          String uri = item.uri;
          boolean thisIsNowPlaying = item.matches(nowPlaying);
          if (owner.cacheService.hasItem(uri))
          {
            CacheItem cacheItem = owner.cacheService.getItem(uri);
            // An entry marked available loses that mark when caching is switched off or when
            // isCachedFile finds no file at the cache path.
            if (cacheItem.available)
            {
              if (!keepCache || !owner.isCachedFile(uri))
              {
                owner.cacheService.setAvailable(uri, false);
                dataSetChanged = true;
              }
            }
            CacheItem.Status status = cacheItem.state;
            // With auto-download on, a queued entry is handed to the cache service for download,
            // but only for downloadable items that aren't live streams.
            if (queueMode && status == CacheItem.Status.QUEUED)
            {
              if (item.isDownloadable()) {
                if (!item.source.isLiveStream()) {
                  owner.cacheService.download(item.uri, false, false);
                }

              }

            }
            else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
              // A PLAYING or STREAMING mark left on a row that isn't the service's current item of
              // this list is reset to STOPPED.
              if (!isSame || !thisIsNowPlaying) {
                owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                dataSetChanged = true;
              }
            }
          }
          // Only the service's current item of this same playlist goes on to have its live state
          // copied from the service.
          if ((!isSame) || (!thisIsNowPlaying))
            continue;
          // A playing service maps to STREAMING or PLAYING by isStreaming; a paused one maps to
          // PAUSED; any other state leaves the entry as the steps above set it.
          if (owner.audioService.isPlaying())
          {
            if (owner.audioService.isStreaming())
            {
              owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
            }
            else
            {
              owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
            }

            dataSetChanged = true;
          }
          else
          {
            if (!owner.audioService.isPaused())
              continue;
            owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
            dataSetChanged = true;
          }
        }
      }
      else
      {
        // Without a bound player service only the availability check runs, and play states are
        // left untouched.
        int n = owner.playlist.size();
        for (int i = 0; i < n; ++i)
        {
          if (isCancelled()) break;
          AudioItem item = owner.playlist.getItem(i);
          if (item == null) continue;
          String uri = item.uri;
          if (owner.cacheService.hasItem(uri))
          {
            CacheItem cacheItem = owner.cacheService.getItem(uri);
            if (cacheItem.available)
            {
              if (!keepCache || !owner.isCachedFile(uri))
              {
                owner.cacheService.setAvailable(uri, false);
                dataSetChanged = true;
              }
            }
          }
        }
      }

      return dataSetChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object o) {
      // doInBackground returns a boolean on every path, autoboxed to Boolean, so this cast holds.
      Boolean result = (Boolean) o;
      // A cancelled run, or one that changed nothing, leaves the list view alone.
      if ((isCancelled()) || (!result)) return;

      if (owner.playlistView == null) return;
      RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every broadcast from the service is ignored unless the service is playing this screen's
      // playlist, so a player busy with another list doesn't move these controls.
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) return;

      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.STATE");
        intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
        // The STATE extra holds an AudioService.State name; valueOf throws on null or on a name
        // that isn't a constant.
        AudioService.State playerState = AudioService.State.valueOf(state);
        switch (playerState)
        {
        // Preparing resets the display to 0:00, takes the title from the service and shows the
        // pause button, as playback is about to begin.
        case Preparing:
          if (audioService != null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);
          hideBlinkAndShowTime();
          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // Stopped clears the title unless it already shows the no-track text, so that message
        // stays visible.
        case Stopped:
          resetSeekBar();
          updatePlayButtons(false);
          hideBlinkAndShowTime();

          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTrackTitle("");
          break;
        case Playing:
          updateProgressDisplay();
          updatePlayButtons(true);
          hideBlinkAndShowTime();
          break;
        // Paused shows the play button and starts the time blink; Preparing, Stopped and Playing
        // each call hideBlinkAndShowTime to end it again.
        case Paused:
          updatePlayButtons(false);
          startBlink();
          break;
        default:
          break;
        }

        // Every state change redraws the whole list through notifyDataSetChanged.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar == null) return;
        // The position uses the same unit as the seek bar's max, which updateProgressDisplay takes
        // from getDuration, and formatTime turns it into the shown text.
        int pos = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.SEEK_POSITION", 0);
        seekBar.setProgress(pos);
        setCurrentTimeText(formatTime(pos));
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no-track string; with the service stopped, a real
        // title is blanked instead, unless the view already shows the no-track text, matching the
        // Stopped case above.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
          nowPlayingText = getString(R.string.no_track);
        else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped))
        {
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title; a missing message leaves the title as it was.
        String message = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      String action = intent.getAction();
      boolean isSamePlaylist;
      Playlist newPlaylist;
      // After a load, the new list replaces the current one, takes the stored modes, is attached
      // to the service, shown, and written back through the manager.
      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced: true when the service holds no list or the one
        // this screen showed, and false without a service, so the service is only moved to the new
        // list in those cases.
        if (audioService != null) {
          isSamePlaylist = (audioService.getPlaylist() == null)
                  || (audioService.getPlaylist().isSamePlaylist(playlist));
        }
        else {
          isSamePlaylist = false;
        }

        // The stored modes overwrite whatever the loaded list carried, so the user's choices
        // survive a reload.
        repeatMode = loadRepeatMode();
        shuffleMode = loadShuffleMode();

        newPlaylist = Audio303329_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // attachPlaylist carries the service's current track over to the new list when the
          // service already holds the same playlist.
          attachPlaylist(playlist);
          refreshPlaylistView();
          refreshModeIcons();
          // The load handler saves the list again; the expand handler below doesn't, because
          // expandPlaylist already asks the manager to save after expanding.
          savePlaylistFile();

          if (isSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            // Each place that hands this screen's list to the service also resets startIndex to 0.
            audioService.startIndex = 0;
          }

          updateProgressDisplay();

          // A player already paused on this list restarts the time blink after the list swap.
          if ((audioService != null) && (isPlayingThisPlaylist()) && 
                  (audioService.getState() == AudioService.State.Paused))
          {
            startBlink();
          }
        }

      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved list could be loaded, the list is rebuilt by expanding from the resource
        // arrays.
        expandPlaylist();
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService != null) {
          isSamePlaylist = (audioService.getPlaylist() == null)
                  || (audioService.getPlaylist().isSamePlaylist(playlist));
        }
        else {
          isSamePlaylist = false;
        }

        repeatMode = loadRepeatMode();
        shuffleMode = loadShuffleMode();

        newPlaylist = Audio303329_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylist(playlist);
          refreshPlaylistView();
          refreshModeIcons();

          if (isSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

        }

        // The refresh spinner is hidden whether or not a playlist came back.
        hideRefreshAction();
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else
      {
        String statusString;
        // Of the error statuses only ERROR_EXPANDING has an effect, hiding the spinner that
        // expandPlaylist showed; valueOf throws on a status name that isn't a PlaylistStatus
        // constant.
        if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.ERROR".equals(action))
        {
          statusString = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS");
          if (statusString != null)
          {
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            switch (status)
            {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
            }
          }

        }

      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else
      {
        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Static, so a single checker serves every instance of this screen; isParentReachable passes it
   * the activity and a string key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean firstLaunch = true;

  View trackInfoView;
  /**
   * True while the track info dialog (id 2) is meant to be shown; it is saved and restored so
   * onPrepareDialog can refill the dialog after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState and reapplied by a
   * posted runnable in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched behind the progress dialog (id 3); it is parcelled across
   * recreation and cleared when the fetch ends, fails or is cancelled.
   */
  AudioItem pendingInfoItem;
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose fetch returned an empty result, so isNewHtml skips fetching
   * it again; volatile makes a write from another thread visible to the main thread.
   */
  volatile String lastBadHtml;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list shown here; after binding it can be the very object the service holds, since
   * playerConnection adopts the service's list when they match.
   */
  private Playlist playlist;
  /**
   * Set from the binder on connect and cleared in onDestroy; nearly every control path checks it
   * for null before use.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheStore cacheStore;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  private PlayerMode playerMode = PlayerMode.STREAM;
  /**
   * Both colors start at the same fixed value and are replaced by applyColors, first from onCreate
   * and again from onToolbarSwatchReady.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int toolbarColor;
  /**
   * bindRequested is set when bindService is called and serviceBound once the connection arrives;
   * onStart binds only when both are false, and onStop unbinds whenever bindRequested is set.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean bindRequested = false;
  /**
   * Set when the refresh spinner should show before the menu item exists; onCreateOptionsMenu then
   * shows it and hideRefreshAction clears it.
   */
  private boolean progressWhenReady;
  /**
   * True when the track arrays call for expansion by the playlist manager instead of a direct
   * build; it decides saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private MenuItem refreshItem;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * True only on a fresh start, where track 0 is played once the list and service are both ready,
   * if the service is stopped or paused on another list.
   */
  private boolean needsInitialRefresh;
  /**
   * Whether the refresh menu item is kept; it follows playlistExpandable and is saved with the
   * instance state.
   */
  private boolean needRefresh;
  /**
   * Set while the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Switches for the context menu entries and their actions; all start true here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean timeVisible = false;
  /**
   * -1 until onCreate picks a default label resource; the share paths fall back to this label when
   * no track text exists.
   */
  int appLabelResId = -1;
  /**
   * Group type (1 ringtone, 2 notification, 3 alarm) and list position of a sound request still
   * waiting on a permission step; -1 in both means none is pending.
   */
  private int pendingRequestType = -1;
  private int pendingPosition = -1;
  private int displayRotation = -1;

  /**
   * The last text given to setTrackTitle; it is saved and restored with the instance state and
   * compared with the no-track string by the service receiver.
   */
  private String statusText;

  /**
   * One toast is kept so showToast can replace a shown message instead of stacking new toasts.
   */
  private Toast toast = null;

  /**
   * Built on the thread that constructs the activity, the main thread, so runnables posted to it
   * can safely work with dialogs and toasts.
   */
  private final Handler handler = new Handler();

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder and the service taken from its serviceRef; any other
      // binder type would fail this cast.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateProgressDisplay();
      // A service already paused at connect time restarts the time blink.
      if (audioService.getState() == AudioService.State.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service list that is the same playlist is adopted, so screen, adapter and
        // service share one object; a service with no list or an empty one gets this screen's list
        // without autoplay; a non-empty different list is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The adapter is moved to the shared object so its rows read the same list the service
            // changes.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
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
        // A fresh start plays from the top once the service is reachable, and only once: as in
        // refreshPlaylistView, when the service is stopped, or paused on a different playlist.
        if (needsInitialRefresh)
        {
          if ((audioService.isStopped()) ||
              ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist()))))
          {
            playTrack(0);
          }
          needsInitialRefresh = false;
        }
      }
      // Icons are refreshed from the stored modes whether or not a playlist exists.
      refreshModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // On connect the cache service is pointed at this screen's cache file name.
      cacheService.queueCacheFile("Audio303329_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheStore = null;
    }
  };

  /** Toggles the current time text on and off while playback is paused. */
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    // Each run flips the time between VISIBLE and INVISIBLE; timeVisible holds the state
    // for the next run.
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (timeVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null) return;

      if (seekBar != null) {
        // A position of -1 means none is known; the time text then shows 0:00 instead of a
        // formatted value.
        int pos = audioService.getCurrentPosition();
        if (pos != -1)
        {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormat.format(pos));
        }
        else
        {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }
        // The runnable reposts itself every 1000 ms only while the service plays, so a pause or
        // stop ends the loop; updateProgressDisplay is what starts it.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  private static String getEventName()
  {
    // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private boolean hasTelephony()
  {
    // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean isCachedFile(String uri)
  {
    // Without a bound cache service nothing counts as cached, and a null or empty uri is never
    // cached.
    if (cacheService == null) {
      return false;
    }
    if ((uri != null) && (uri.length() > 0))
    {
      // Only the existence of a file at the service's path is checked, not its size or whether it
      // is complete.
      String path = cacheService.getPath(uri);
      File file = new File(path);
      return file.exists();
    }
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    // A toolbar color of -1 leaves the controls' background as it is, while applyColors still runs
    // with the accent.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyColors(accentColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio303329_activity_title);

    // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayButtons swaps them often; the other
    // buttons are only wired to this listener here.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // setHasFixedSize tells RecyclerView that adapter changes don't alter the view's own size, so
    // it can skip a full layout pass.
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // The label resource is picked once and kept for the share fallbacks.
    if (appLabelResId == -1) {
      appLabelResId = AppLabelResolver.getDefault(this);
    }

    boolean hasTrackInfo = false;
    // Saved state is read before the playlist decision below, because showingTrackInfo and
    // pendingInfoItem choose how old a saved playlist may be.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      // Each key read here must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      hasTrackInfo = pendingInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh launch plays track 0 automatically; refreshPlaylistView and playerConnection
    // both test this flag, whichever finds list and service ready first.
    needsInitialRefresh = (savedInstanceState == null);

    // If the manager is already loading, this screen waits for its broadcast; otherwise an
    // expandable list is loaded from the saved file and any other list is built from resources
    // right away.
    if (!Audio303329_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio303329_track_types, R.array.Audio303329_track_files);

      if (playlistExpandable)
      {
        needRefresh = true;

        // a saved playlist of any age will do while track info is pending
        long maxAgeMillis = (!showingTrackInfo && !hasTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
        // DAY_IN_MILLIS is 86,400,000 ms, passed on to the manager as the largest allowed age of
        // the saved file.
        startPlaylistLoad(maxAgeMillis);
      }
      else
      {
        // A list that isn't expandable is built synchronously from the four resource arrays with
        // the stored modes, so it shows without waiting for a broadcast.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio303329/playlist_786223_504518_303329";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio303329_track_files, R.array.Audio303329_track_titles, R.array.Audio303329_track_descriptions, R.array.Audio303329_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // A recreation during a load recomputes these flags only without saved state, since a
      // restored state already carries them.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio303329_track_types, R.array.Audio303329_track_files);
        needRefresh = playlistExpandable;
      }

      // The spinner shows while the manager is still expanding, so the user sees the work already
      // under way.
      if (Audio303329_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyColors take the colors from the toolbar theme until onToolbarSwatchReady
    // supplies an accent.
    applyColors(-1);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code that handleSettingsPermission uses for the WRITE_SETTINGS screen;
    // with the right granted the parked request goes on to the storage step, otherwise it is
    // dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestType != -1 && pendingPosition != -1)
          handleWritePermission(pendingRequestType, pendingPosition);
      }
      else
      {
        pendingRequestType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // The list scroll position and player state are written on every pause.
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // A running info fetch is cancelled so its callback can't post dialog work to a destroyed
    // screen.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;

    // The service reference is dropped; the unbinding itself happens in onStop.
    audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Dialog 2 shows the track info; both the OK button and a cancel clear showingTrackInfo so a
    // later saved state doesn't mark it as shown.
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the indeterminate spinner; cancelling it cancels the fetch, clears the pending
    // item and removes the dialog, so the next showDialog(3) builds a fresh one.
    case 3:
      ProgressDialog pd = new ProgressDialog(this);
      dialog = pd;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingInfoItem = null;

            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    TextView tv1;
    View v;
    // Each section (artist, album, year, shoutcast, description) is hidden with GONE when its
    // text is null or empty and shown otherwise. This way no empty heading appears.
    if (id == 2)
    {
      // The fields are filled only while showingTrackInfo is set; showTrackInfo runs fillTrackInfo
      // just before showDialog(2).
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        tv1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (tv1 != null)
        {
          // An empty or missing title shows the no-title string in its place.
          if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0))
            tv1.setText(getString(R.string.track_has_no_title));
          else {
            tv1.setText(this.trackInfoTitle);
          }
        }
        v = this.trackInfoView.findViewById(R.id.artist_heading);
        View v2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView tv2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // The same test on each section: null or empty hides heading, line and text with GONE.
        if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0))
        {
          if (v != null)
            v.setVisibility(View.GONE);
          if (v2 != null)
            v2.setVisibility(View.GONE);
          if (tv2 != null)
            tv2.setVisibility(View.GONE);
        }
        else {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (v2 != null)
            v2.setVisibility(View.VISIBLE);
          if (tv2 != null) {
            tv2.setText(this.trackInfoArtist);
            tv2.setVisibility(View.VISIBLE);
          }
        }
        v = this.trackInfoView.findViewById(R.id.album_heading);
        v2 = this.trackInfoView.findViewById(R.id.album_line);
        tv2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0))
        {
          if (v != null)
            v.setVisibility(View.GONE);
          if (v2 != null)
            v2.setVisibility(View.GONE);
          if (tv2 != null)
            tv2.setVisibility(View.GONE);
        }
        else {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (v2 != null)
            v2.setVisibility(View.VISIBLE);
          if (tv2 != null) {
            tv2.setText(this.trackInfoAlbum);
            tv2.setVisibility(View.VISIBLE);
          }
        }
        v = this.trackInfoView.findViewById(R.id.year_heading);
        v2 = this.trackInfoView.findViewById(R.id.year_line);
        tv2 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0))
        {
          if (v != null)
            v.setVisibility(View.GONE);
          if (v2 != null)
            v2.setVisibility(View.GONE);
          if (tv2 != null)
            tv2.setVisibility(View.GONE);
        }
        else {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (v2 != null)
            v2.setVisibility(View.VISIBLE);
          if (tv2 != null) {
            tv2.setText(this.trackInfoYear);
            tv2.setVisibility(View.VISIBLE);
          }
        }
        v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        v2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        tv2 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0))
        {
          if (v != null)
            v.setVisibility(View.GONE);
          if (v2 != null)
            v2.setVisibility(View.GONE);
          if (tv2 != null)
            tv2.setVisibility(View.GONE);
        }
        else {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (v2 != null)
            v2.setVisibility(View.VISIBLE);
          if (tv2 != null) {
            tv2.setText(this.trackInfoShoutcast);
            tv2.setVisibility(View.VISIBLE);
          }
        }
        v = this.trackInfoView.findViewById(R.id.description_heading);
        v2 = this.trackInfoView.findViewById(R.id.description_line);
        tv2 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0))
        {
          if (v != null)
            v.setVisibility(View.GONE);
          if (v2 != null)
            v2.setVisibility(View.GONE);
          if (tv2 != null)
            tv2.setVisibility(View.GONE);
        }
        else {
          if (v != null)
            v.setVisibility(View.VISIBLE);
          if (v2 != null)
            v2.setVisibility(View.VISIBLE);
          if (tv2 != null)
          {
            tv2.setText(this.trackInfoDescription);
            tv2.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the dialog lays out its content; scrolling an
            // unmeasured view has no effect.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
      }
    }
    else if (id == 3)
    {
      // Preparing dialog 3 starts the fetch: a live stream uses TrackInfoFetchTask on its uri, an
      // asset uses AssetInfoTask on a file descriptor, any other item uses LocalInfoTask on its
      // uri.
      final AudioItem item = pendingInfoItem;
      if (item != null)
      {
        if (item.source.isLiveStream())
        {
          // A stream whose last fetch came back empty isn't fetched again; its dialog opens at
          // once with no stream data.
          if (isNewHtml(item.uri))
          {
            pendingInfoItem = item;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(DownloadResult result) { boolean isSuccessful = result != null;
                // A null result or the empty() result counts as no data; only a non-null empty
                // result records the uri in lastBadHtml, so a null result is fetched again next
                // time.
                if ((isSuccessful) && (result != null) && (result != DownloadResult.empty()))
                {
                  showTrackInfo(item, result);
                } else {
                  if (isSuccessful)
                  {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, DownloadResult.empty());
                }
              }
            };

            TrackInfoFetchTask infoFetchTask = new TrackInfoFetchTask(callback);
            infoTask = infoFetchTask;
            infoFetchTask.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, DownloadResult.empty());
          }

        }
        else
        {
          pendingInfoItem = item;
          TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
          {
            @Override
            public void onTrackInfo(DownloadResult info) { boolean isSuccessful = info != null;
              // For files the fetched data isn't shown: any non-null result opens the dialog with
              // the item's own title and description, while null closes the spinner with a toast.
              if ((isSuccessful) && (info != null))
              {
                showTrackInfo(item, DownloadResult.empty());
              } else {
                infoTask = null;
                pendingInfoItem = null;
                if (handler != null) {
                  // Posted through the main-thread handler so dialog and toast calls run on that
                  // thread.
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run() {
                      removeDialog(3);

                      Toast.makeText(Audio303329.this, R.string.unable_to_get_file_info_text, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
          };
          // Assets are read through a file descriptor from the asset manager; other local items
          // are passed to LocalInfoTask by uri.
          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            infoTask = assetInfoTask;
            try
            {
              // Assets sit under the playlist folder when one is set; for example folder "tracks"
              // and uri "a.mp3" open "tracks/a.mp3".
              if ((playlist.folder == null) || ("".equals(playlist.folder)))
              {
                AssetFileDescriptor descriptor = getAssets().openFd(item.uri);
                assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
              }
              else {
                AssetFileDescriptor descriptor = getAssets().openFd(this.playlist.folder + "/" + item.uri);
                assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
              }
            }
            catch (IOException e)
            {
              // openFd throws IOException when the asset can't be opened as a descriptor; the
              // fetch is then dropped with the same toast as a failed result.
              e.printStackTrace();

              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public void run() {
                    removeDialog(3);

                    Toast.makeText(Audio303329.this, R.string.unable_to_get_file_info_text, Toast.LENGTH_LONG).show();
                  }
                });
              }

            }

          }
          else
          {
            LocalInfoTask localInfoTask = new LocalInfoTask(callback);
            infoTask = localInfoTask;
            localInfoTask.execute(new String[] { item.uri });
          }

        }
      }
      else if (handler != null)
      {
        // With no pending item there is nothing to fetch, so the spinner is closed with a toast.
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);

            Toast.makeText(Audio303329.this, R.string.unable_to_get_stream_info, Toast.LENGTH_LONG).show();
          }
        });
      }

    }
  }

  private boolean isNewHtml(String uri)
  {
    // A null uri is never new, and a uri equal to lastBadHtml isn't new either.
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  private void setTrackTitle(String title)
  {
    // statusText is set even when no title view is found, so onSaveInstanceState still keeps the
    // title.
    this.statusText = title;
    if (trackTitleView == null) {
      // The view is looked up lazily; onStop and playTrack clear the field so the next call looks
      // it up again.
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing on, the share item always shows in the action bar with the share icon;
    // otherwise it is removed.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable lists; its reference lets show and hide expand
    // or collapse the action view, and a show requested before the menu existed is applied now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshAction();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        // Any mode other than SEQUENTIAL checks the "on" entry.
        int checkedItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem checkedItem = shuffleMenu.findItem(checkedItemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        int checkedItemId;

        Playlist.RepeatMode mode = loadRepeatMode();
        // A mode outside the three listed falls back to the "off" entry.
        switch (mode) {
        case ALL_TRACKS:
          checkedItemId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          checkedItemId = R.id.repeat_mode_single;
          break;
        case OFF:
          checkedItemId = R.id.repeat_mode_off;
          break;
        default:
          checkedItemId = R.id.repeat_mode_off;
        }

        MenuItem checkedItem = repeatMenu.findItem(checkedItemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean success = false;
    Intent intent;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      success = true;
      break;
    // Refresh saves scroll and player state, then re-expands the playlist, which shows the spinner
    // until the manager answers.
    case R.id.refresh:
      savePlaylistState();

      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      success = true;
      break;
    // The shuffle items leave success false, so they also pass on to the base class.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    // Without a playlist the repeat items change nothing and pass on to the base class.
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        success = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        success = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        success = true;
      }
      break;
    case R.id.share:
      AudioItem currentItem;
      String text = "";
      // The service's track comes first: "listening to" plus the title, then the uri when
      // shareable. With no track, the playlist's current item is described. With neither, the
      // app label is used.
      if ((audioService != null) && (audioService.isPrepared())) {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
        {
          text = getString(R.string.listening_to, title);
        }
        // A shown uri is appended after a space, so a title and a shareable uri give the
        // listening_to text followed by the uri.
        currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.showsUrl()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        // The playlist's own item is used only when it has a current index, that is, not -1.
        currentItem = playlist.getCurrentItem();
        text = describeItem(currentItem);
      }

      // The app label is the fallback whenever neither branch produced text.
      if (text.length() == 0)
      {
        text = getString(R.string.listening_to, AppLabelResolver.resolve(this, this.appLabelResId));
      }

      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);

      startActivity(intent);
      success = true;
      break;
    // The stop action is sent to the service as a start command, so it works the same whether or
    // not the screen stays bound.
    case R.id.stop:
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }

      success = true;
      break;
    default:
      break;
    }

    return success || super.onOptionsItemSelected(item);
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes are the menu groups used by handleWritePermission: 1 ringtone, 2 notification
    // and 3 alarm, set as the RingtoneManager types of the same names. An empty grant array means
    // the request was interrupted.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared after every result, granted or not, and for any request code.
    pendingRequestType = -1;
    pendingPosition = -1;
  }

  private boolean canWriteSettings()
  {
    boolean allowed = true;
    // Before Android 6.0 (M) WRITE_SETTINGS needs no runtime grant, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      allowed = Settings.System.canWrite(this);
    }
    return allowed;
  }

  /**
   * Parks the request (group type, list position) in the pending fields and asks the user to grant
   * WRITE_SETTINGS in system settings. The result returns to onActivityResult with code 50. Any
   * button other than positive, or a cancel, drops the request.
   */
  private void handleSettingsPermission(final int type, int position)
  {
    this.pendingRequestType = type;
    this.pendingPosition = position;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        switch (id) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The data uri names this app's package so the settings screen opens on its entry.
          goToSettings.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.mosquito"));
          startActivityForResult(goToSettings, 50);
          break;
        default:
          pendingRequestType = -1;
          pendingPosition = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingPosition = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Second step of setting a sound. With WRITE_EXTERNAL_STORAGE already granted, the sound is
   * set at once. Otherwise the permission is requested with the group type as the request code,
   * after a rationale dialog when the system wants one.
   */
  private void handleWritePermission(final int type, int position)
  {
    this.pendingRequestType = type;
    this.pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is read back from pendingRequestType, set at the top of this
              // method, so onRequestPermissionsResult sees the group type.
              ActivityCompat.requestPermissions(Audio303329.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
              break;
            default:
              pendingRequestType = -1;
              pendingPosition = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingPosition = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else
    {
      // A type outside 1 to 3 sets nothing, but the pending fields are still cleared below.
      switch (type)
      {
      case 1:
        setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
      }

      pendingRequestType = -1;
      pendingPosition = -1;
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share the one listener, which tells them apart by the button id it receives.
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Each item carries the list position as its item id and the action as its group id, as
    // onCreateItemContextMenu adds them.
    int position = item.getItemId();

    boolean success;
    // A position of -1 means no row, and such items go to the base class.
    if (position != -1)
    {
      Intent intent;
      switch (item.getGroupId())
      {
      // Group 6 opens the spinner dialog, whose onPrepareDialog starts the fetch for
      // pendingInfoItem.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.source.isLiveStream();
            pendingInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Groups 1 to 3 check WRITE_SETTINGS first; without it the user is sent to system settings
      // and onActivityResult resumes with the storage step.
      case 1:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            handleWritePermission(1, position);
          } else {
            handleSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            handleWritePermission(2, position);
          } else {
            handleSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            handleWritePermission(3, position);
          } else {
            handleSettingsPermission(3, position);
          }
        }
        break;
      // Share builds the text from the selected row, falling back to the app label, and shows a
      // toast instead when there is no list or no item.
      case 4:
        if (shareEnabled)
        {
          intent = null;

          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
              String text = describeItem(currentItem);

              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabelResolver.resolve(this, this.appLabelResId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Groups 14 and 15 both play the row, like a plain click.
      case 14:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Group 11 downloads and plays, group 12 only downloads; without a bound cache service the
      // request goes as a DOWNLOAD intent to AudioCacheService, with AUTOPLAY true for 11 and
      // false for 12.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
          {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true);
            }
            else
            {
              intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);

              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", true);
              startService(intent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
          {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, false);
            }
            else
            {
              intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);

              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancelling a download needs the bound cache service; without one nothing happens.
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Pause (16) and stop (17) act only when the row is the current track of the same playlist
      // the service holds; for other rows nothing happens.
      case 16:
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(pauseIntent);
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(stopIntent);
        }
        break;
      // Rewind seeks the player to 0 when the row is the service's current track; for any row the
      // cache's saved progress for its uri is set to 0 when the cache service is bound. The list
      // redraws only when something changed.
      case 18:
        if ((audioService != null) && (playlist != null)) {
          boolean refresh = false;
          boolean reset = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
          if (reset) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setProgress(playlist.getUri(position), 0);
            refresh = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
            refresh = true;
          }

          if (refresh) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deleting goes through the bound cache service, or as a DELETE intent to AudioCacheService
      // when it isn't bound.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService == null) {
              intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", audioItem.uri);

              startService(intent);
            }
            else {
              cacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }

      // Each handled group reports true, even when its preconditions stopped it from acting.
      success = true;
    }
    else
    {
      success = super.onContextItemSelected(item);
    }

    return success;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The pending item is parcelled so onPrepareDialog has an item to fetch after recreation.
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the key
    // is absent and onCreate reads the default 0.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }

    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

    outState.putBoolean("NeedRefreshAction", needRefresh);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState)
  {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // The player mode is read again on every start, so a change made elsewhere is picked up.
    playerMode = PodcastPreferences.getPlayerMode(this);

    // Binds at most once per start; the intent carries the start action and player type 0, and
    // BIND_AUTO_CREATE creates the service if needed.
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      Intent startIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered in onStart and unregistered in onStop, so broadcasts reach the
    // screen only while it is started; the null checks keep them from being registered twice.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_LOADED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_SAVED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      intentFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Refreshes the controls if the service is already bound; otherwise playerConnection does this
    // on connect.
    updateProgressDisplay();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving.
    if ((playlistExpandable) && 
      (!Audio303329_PlaylistManager.isSaving(this))) {
      savePlaylistFile();
    }

    // Stopping the screen cancels any cache sync in progress, since its result would only redraw
    // this list.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A requested binding is released, connected or not. bindRequested is cleared here so the
    // next onStart binds again.
    if (bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached views are dropped so the next use looks them up again.
    trackTitleView = null;
    seekBar = null;

    // Collapses the spinner and clears any pending show, since the menu may be rebuilt on return.
    hideRefreshAction();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // On return, an expandable list follows the manager's stored status: EXPANDED expands again,
    // SAVED loads the file with a one-day age; any other status does nothing.
    if (playlistExpandable) {
      AdLoader.reload();

      PlaylistStatus status = Audio303329_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  private void startPlaylistLoad(long maxAge)
  {
    // The manager reads the list from the JSON file and answers with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED; the age limit travels in the intent.
    Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.LOAD", null, this, Audio303329_PlaylistManager.class);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303329_playlist.json");

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  private void savePlaylistFile()
  {
    Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.SAVE", null, this, Audio303329_PlaylistManager.class);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303329_playlist.json");
    // The list reaches the manager through its static current-playlist slot, not the intent, so it
    // must be set before startService.
    Audio303329_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  private void savePlaylistState()
  {
    if (layoutManager != null) {
      // NO_POSITION means no row is fully visible, saved as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // Player state and current track are written only when a playlist exists; commit writes
          // synchronously before the pause goes on.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void fillTrackInfo(AudioItem item, DownloadResult result)
  {
    // A null or empty result keeps just the item's title, with an empty stream section that
    // onPrepareDialog hides.
    if ((result == null) || (result == DownloadResult.empty()))
    {
      trackInfoTitle = item.title;

      trackInfoShoutcast = "";
    }
    else
    {
      String newLine = System.getProperty("line.separator");

      // For example item title "Radio" and song "Tune" give "Radio", two line separators, then
      // "Tune"; an empty song title leaves just "Radio".
      if (result.getSongTitle().length() > 0)
        trackInfoTitle = (item.title + newLine + newLine + result.getSongTitle());
      else {
        trackInfoTitle = item.title;
      }
      // A serverStatus of 0 reads as offline and any other value as online; the listener counts,
      // peak, maximum and bitrate each fill one line after it.
      trackInfoShoutcast = ((result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate));
    }

    // Artist, album and year are always blanked here, so those sections stay hidden in the dialog.
    trackInfoArtist = "";

    trackInfoAlbum = "";

    trackInfoYear = "";

    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    // Clearing the task and the pending item first marks the fetch as done, so a later save
    // doesn't restore it.
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public void run() {
          // The spinner is removed before the info dialog shows, and the scroll returns to the top
          // for the new content.
          removeDialog(3);

          fillTrackInfo(item, result);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
  }

  private void hideBlinkAndShowTime()
  {
    // Stopping the blink also forces the time visible, so a stop in the middle of a blink doesn't
    // leave the time hidden.
    if ((this.blinkController == null) || (this.currentTimeView == null)) {
      return;
    }
    this.blinkController.stop();
    this.currentTimeView.setVisibility(View.VISIBLE);
  }

  private static String formatTime(int milliseconds)
  {
    return TimeFormat.format(milliseconds);
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void hideRefreshAction()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    // The pending flag is cleared even without a menu item, so onCreateOptionsMenu doesn't show
    // the spinner later.
    progressWhenReady = false;
  }

  private void showRefreshAction()
  {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    }
    else
    {
      // the menu isn't ready yet; show it once it is
      progressWhenReady = true;
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The mode goes to both the service and this list, then is stored as REPEAT_MODE in the
    // preferences file that loadRepeatMode reads.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());

        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

    // OFF shows the plain icon in the secondary color; ONE_TRACK shows the repeat-one icon and
    // ALL_TRACKS the plain icon, both in the primary color.
    if (repeatIndicator != null)
      switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Choosing SHUFFLE reorders this list at once; choosing SEQUENTIAL only changes its mode
    // field.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service's list is shuffled too, unless it has the same tracks as this list or this list
    // exists and matches it; with no screen list it is always shuffled.
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needToShuffle = playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true;
        if (needToShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());

        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      // SHUFFLE only recolors, keeping whatever icon is already set.
      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      // The reused toast replaces the shown message instead of queueing another.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast == null) return;

      toast.setText(message);
      toast.show();
    }
  }

  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updatePlayButtons(boolean isPlaying)
  {
    // The pause button shows only while the player runs on this list; in every other case the play
    // button shows.
    boolean playing = (isPlaying) && (isPlayingThisPlaylist());

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void startBlink()
  {
    if (blinkController != null)
      blinkController.start();
  }

  private void updateProgressDisplay()
  {
    // The seek bar is looked up on every call, since onStop clears the field.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));

    if (seekBar != null) {
      // Only with the service playing this list is the bar enabled and tied to the player;
      // otherwise it is disabled.
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          // The bar's max is the track duration, so progress values and the duration share units.
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when no title view is cached yet, such as
          // after onStop or playTrack cleared it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(formatTime(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTimeText(formatTime(dur));
          } else
            setTotalTimeText("0:00");
          // Starts the one-second progressUpdater loop while the service plays.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
          {
            // Only drags by the user seek the player; setProgress calls from the updater arrive
            // with fromTouch false.
            if ((fromTouch) && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void expandPlaylist()
  {
    // Builds a playlist carrying only the id, expand mode, stored modes and owner, parks it on the
    // manager, and sends the resource array ids so the manager expands and then saves it; the
    // spinner shows until PLAYLIST_EXPANDED or an ERROR.
    Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303329_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.playlistId = "Audio303329/playlist_786223_504518_303329";

    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Playlist p = builder.build();
    Audio303329_PlaylistManager.setCurrentPlaylist(p);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303329_track_files);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303329_track_titles);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303329_track_descriptions);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303329_track_types);

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303329_playlist.json");

    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);

    showRefreshAction();
  }

  private void refreshPlaylistView()
  {
    if (playlistView != null) {
      // The adapter is created once and afterwards only pointed at the current playlist.
      if (playlistView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303329);

        playlistView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // The saved scroll index is restored on every refresh, 0 when none was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) layoutManager.scrollToPosition(listIndex);

      }

      // This runs only if the service is already bound; otherwise playerConnection makes the same
      // check on connect.
      if ((needsInitialRefresh) && 
              (playlist != null) && (audioService != null))
      {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame)))
        {
          playTrack(0);
        }

        needsInitialRefresh = false;
      }
    }
  }

  private void playTrack(int position)
  {
    if (playlist != null) {
      // The index is set on this list even when nothing can be played, for example with no service
      // yet.
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

    AudioItem item = adapter != null ? adapter.getItem(position) : null;

    // Without a bound service or a row at that position nothing plays, though the index change
    // above stays.
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent launchIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      launchIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", position);

      startService(launchIntent);

      trackTitleView = null;

      // When not yet bound, binding with the play intent lets playerConnection finish the setup;
      // when bound, the display is refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(launchIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateProgressDisplay();
      }
    }
  }

  /**
   * position is a list index and ringtoneType a RingtoneManager type. The call needs
   * mounted external storage. Live streams can't be set, and the ringtone type needs telephony.
   * The item and the playlist folder go to SetRingtoneService.
   */
  private void setRingtoneForItem(int position, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        // A position outside the list counts as no item and gives the selected-item error toast.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null) {
          // Live streams are refused with a toast naming the sound type, and the ringtone type is
          // refused without telephony.
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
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
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType)
  {
    String name = "";
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    default:
      // Only these three types are valid; any other value throws, the toast paths in setRingtoneForItem
      // included.
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
  }

  private boolean isPlayingThisPlaylist()
  {
    // The same-playlist test gates every service-driven update on this screen.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  @Override
  public void onClick(View v)
  {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play hands this list to the service and starts at its current index, or 0 without a
          // list.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

          intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);

          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }

      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }

      }
      else if (id == R.id.prev)
      {
        // Prev and next go to the service when it plays this list; otherwise only the list's
        // current index moves and the rows redraw, or a toast shows when there is no list.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();

          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = playlistView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
      else if (id == R.id.indicator_shuffle)
      {
        // The toggle starts from the stored mode, not the list's own field.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        String shuffleMessage = "";
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          shuffleMessage = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          shuffleMessage = getString(R.string.audio_shuffle_is_off);
        }

        setShuffleMode(shuffleMode, shuffleMessage);
      } else {
        if (id != R.id.indicator_repeat)
          return;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        String repeatMessage = null;

        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        switch (repeatMode)
        {
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          repeatMessage = getString(R.string.repeat_is_off);
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          repeatMessage = getString(R.string.repeating_all_songs);
          break;
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          repeatMessage = getString(R.string.repeating_current_song);
          break;
        default:
          return;
        }

        setRepeatMode(repeatMode, repeatMessage);
      }
    }
  }

  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      // OFF is the default when nothing is stored; valueOf throws on a stored name that isn't a
      // RepeatMode constant.
      String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

      mode = Playlist.RepeatMode.valueOf(value);
    }

    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", Context.MODE_PRIVATE);

    if (prefs != null) {
      // SEQUENTIAL is the default when nothing is stored; valueOf throws on a stored name that
      // isn't a ShuffleMode constant.
      String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

      mode = Playlist.ShuffleMode.valueOf(value);
    }

    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void refreshModeIcons() {
    updateShuffleIcon(loadShuffleMode());
    updateRepeatIcon(loadRepeatMode());
  }

  private void attachPlaylist(Playlist newPlaylist)
  {
    // Without a service or a new list there is nothing to attach.
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.checkConsistency();

      // When the service's list doesn't match the screen's current list, the new list goes to the
      // service only if it is the same playlist, and then takes over the service's current track.
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }

        int serviceTrackIndex = servicePlaylist.getCurrentIndex();
        AudioItem serviceTrack = null;

        // keep the service's current track selected in the new playlist
        if ((serviceTrackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())))
        {
          // The service's index is trusted only when it points at the service's current item;
          // otherwise that item is looked up in the new list, first as an item and then by uri,
          // and -1 if there is none.
          serviceTrack = audioService.getCurrentItem();
          if (serviceTrack != null) {
            serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
            if (serviceTrackIndex == -1) {
              serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
            }
          }
          else {
            serviceTrackIndex = -1;
          }
        }

        // An index still -1, or outside the new list, leaves the new list's selection as it was.
        if (newPlaylist.isValidIndex(serviceTrackIndex)) {
          newPlaylist.setCurrentIndex(serviceTrackIndex);
        }

      }

      // The new list takes the service's state whenever the service has a list.
      newPlaylist.playerState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  private void applyColors(int accentColor)
  {
    // -1 means no accent, so the primary color comes from the toolbar theme's primary text color
    // when that theme resolves; otherwise the current primary is kept.
    if (accentColor == -1)
    {
      int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (id != 0) {
        this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, id));
      }
    }
    else {
      this.primaryColor = accentColor;
    }
    // Secondary starts equal to primary and is replaced by the theme's secondary text color when
    // the theme resolves.
    this.secondaryColor = this.primaryColor;
    int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (id != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, id), this.primaryColor);
    }

    // Play, pause, prev, next, title and both times use the primary color; shuffle and repeat
    // start in the secondary color and refreshModeIcons later recolors them by mode.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.primaryColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.primaryColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(this.primaryColor);
  }

  private String describeItem(AudioItem item)
  {
    String title = "";
    if (item != null) {
      title = item.title;
      // Without a title the uri is used, or an empty string when the uri is empty too.
      if ((title == null) || (title.length() <= 0)) {
        title = item.uri;
        if ((title != null) && (title.length() > 0)) {
          title = item.uri;
        }
        else
          title = "";
      }
      else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // For example title "Song", artist "A", no album and year "1999" give "Song (A, 1999)";
        // with none of the three the title stays bare.
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;

            if (hasAlbum) {
              title = title + ", " + album;
            }

            if (hasYear)
              title = title + ", " + year; 
          }
          else if (hasAlbum) {
            title = title + album;

            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear) {
            title = title + year; 
          }

          title = title + ")";
        }

        // A shown url is appended after a space.
        if (item.showsUrl()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }

      }

    }

    // The text is always wrapped in the listening_to string, so even a null item gets a non-null
    // result.
    return getString(R.string.listening_to, title);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        // Info (group 6) is offered only for a non-null item; the group ids here match the cases
        // in onContextItemSelected.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, the same test setRingtoneForItem applies.
      if ((ringtoneEnabled) && (hasTelephony()))
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio303329_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
