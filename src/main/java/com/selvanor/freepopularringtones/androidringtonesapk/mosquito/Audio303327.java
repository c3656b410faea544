/*
 * Drives a screen that lists the tracks of one fixed playlist and controls their playback through
 * a bound AudioService. The playlist is built one of two ways. It can come straight from resource
 * arrays. When it is expandable, it comes instead from a playlist manager service that loads,
 * expands and saves a file and reports back through broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the service and registers three receivers, and onStop undoes each of these.
 * Service state reaches the UI through audioServiceConnection and AudioServiceReceiver, which
 * drive the seek bar, play and pause buttons, title and blinking time. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local and the service playlist.
 * Context-menu actions set tracks as sounds after a permission chain, share text, manage cached
 * files, or show a track-info dialog filled by background tasks.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio303327 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

  /**
   * Assigned as playlistId to every playlist this class builds: both the one built straight from
   * resources in onCreate and the skeleton handed to the playlist manager by startPlaylistExpand.
   */
  private static final String PLAYLIST_ID = "Audio303327/playlist_786223_504518_303327";

  private static boolean sFirstRun = true;
  /**
   * Static, so one checker serves every instance; isParentReachable passes it this activity and
   * the "material" key.
   */
  private static final AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

  /**
   * Sent as the FILENAME extra on load, expand and save requests, so all three manager actions
   * work on the same stored playlist file.
   */
  private static final String PLAYLIST_FILENAME = "Audio303327_playlist.json";
  /**
   * Handed to the cache service through queueCacheFile as soon as cacheServiceConnection connects.
   */
  private static final String CACHE_FILENAME = "Audio303327_cache.dat";

  /**
   * Named preference file that holds only the shuffle and repeat mode names. The scroll index,
   * player state and track index go to the activity's own getPreferences file instead.
   */
  private static final String PREFS_NAME = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity";

  /**
   * True when Playlist.isExpandable reports that the resource track arrays need expanding. It
   * routes the playlist through the manager service, makes onStop save the file and lets onRestart
   * re-sync it. It survives recreation through the saved bundle.
   */
  private boolean playlistExpandable;
  /**
   * Set only in onCreate. Cleared by whichever of onServiceConnected or refreshPlaylistView first
   * sees both a playlist and a connected service, so the start-up auto-play runs at most once per
   * fresh launch.
   */
  private boolean needsInitialLoad;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
   * restored with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * Non-null only while the refresh item exists in the current menu. expandRefreshAction and
   * collapseRefreshAction toggle its action view to show and hide loading progress.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu can
   * expand the refresh item once it is found. It is saved across recreation.
   */
  private boolean startProgressWhenReady;
  private boolean retainingInstance;

  private Playlist playlist;
  private AudioCacheStore cacheStore;

  /**
   * Volatile because OnlineInfoCallback may write it from the info task's callback while the UI
   * thread reads it. Holds the URL of the last live stream whose online info came back null or
   * empty, and is saved under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;

  /**
   * showingTrackInfo and the trackInfo fields below are the content of dialog 2. onPrepareDialog
   * renders them, and onSaveInstanceState and onCreate carry them across recreation so the dialog
   * can reappear with the same text and scroll offset.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up. Non-null means a fetch is
   * pending; it is saved as a Parcelable so the request survives recreation.
   */
  AudioItem pendingInfoItem;
  /**
   * Currently running info task, kept so that cancelling dialog 3 or destroying the activity can
   * cancel it with interruption.
   */
  TrackInfoTask infoTask;

  /**
   * Request code for the system write-settings screen. It is kept distinct from 1 to 3, which
   * serve as permission request codes, so onActivityResult and onRequestPermissionsResult never
   * confuse the two.
   */
  private static final int REQUEST_TYPE_WRITE_SETTINGS = 50;

  /**
   * These three values are both the action type chosen from the menu and the request code passed
   * to requestPermissions. That lets onRequestPermissionsResult pick the matching RingtoneManager
   * type from the code alone.
   */
  private static final int REQUEST_TYPE_RINGTONE = 1;
  private static final int REQUEST_TYPE_NOTIFICATION = 2;
  private static final int REQUEST_TYPE_ALARM = 3;

  /**
   * The sound kind and playlist index waiting on a permission step. -1 in either means nothing is
   * pending; every dialog exit and every result callback resets both.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;

  /**
   * Keys in the PREFS_NAME file; values are enum name() strings, parsed back with valueOf.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  private PlayerMode playerType = PlayerMode.STREAM;

  /**
   * Assigned in onCreate from R.id.recycler. Several handlers call getAdapter() on it without a
   * null check, so the layout must contain that view.
   */
  protected RecyclerView trackRecycler;
  protected LinearLayoutManager trackLayoutManager;
  /**
   * These views are looked up lazily and cached. onStop clears trackTitleText and seekBar so they
   * are fetched again from the current layout.
   */
  private ImageButton pauseButton;
  private ImageButton playButton;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  /**
   * -1 means not resolved yet; onCreate fills it from AppLabelResolver.
   */
  int appLabelResId = -1;
  /**
   * Both tints start equal, so until applyThemeColors runs the active and inactive indicator
   * states look the same.
   */
  private int normalTint = 0xdfffffff;
  private int inactiveTint = 0xdfffffff;

  private int toolbarColor;

  /**
   * All start true and nothing here changes them. Each one gates both adding its context-menu
   * entry and acting on the chosen entry.
   */
  private boolean allowRingtoneMenu = true;
  private boolean allowNotificationMenu = true;
  private boolean allowAlarmMenu = true;
  private boolean allowShareMenu = true;

  private boolean showShareAction = true;

  /**
   * Set from the binder in onServiceConnected and nulled in onDestroy; most controls do nothing
   * while it is null.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called until onStop unbinds. This stops onStart and
   * playTrackAt from binding twice, and tells onStop an unbind is owed even if the connection
   * never arrived.
   */
  private boolean bindRequested = false;

  /**
   * Set when cacheServiceConnection connects. While it is null, the context-menu cache actions
   * fall back to starting AudioCacheService with intents.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;

  /**
   * Phase of the paused-time blink: the next run shows the time when true and hides it when false.
   */
  private boolean blinkOn = false;

  // For interacting on the UI thread.
  private final Handler mainHandler = new Handler();
  /**
   * Cancelled and dropped in onStop, so no background pass outlives the visible activity.
   */
  private CacheSyncTask cacheSyncTask;

  private int lastRotation = -1;

  private static final String PLAYSTATE_SAVE = "playerState";
  private static final String TRACK_SAVE	 = "currentTrack";
  private static final String LIST_INDEX 	 = "listIndex";
  private static final String STATUS_TEXT	 = "StatusText";

  /**
   * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can store it. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it
   * against the no_track string.
   */
  private String statusText;

  /**
   * Each receiver is non-null exactly while registered, from onStart to onStop. Both methods use
   * that null check to avoid registering or unregistering twice.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * One Toast reused by showToast, so a quick series of mode changes replaces the text instead of
   * queuing separate toasts.
   */
  private Toast toast = null;

  // Toggles the visibility of the current time while playback is paused.
  private BlinkController blinkRunner = new BlinkController(new Runnable() {
    // Each run flips the time view and the phase; because blinkOn starts false, the first run
    // hides the time. Nothing happens until currentTimeText has been looked up.
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (blinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Refreshes the seek bar and elapsed time once, then reposts itself after 1000 ms only while the
   * service reports playing, so the loop ends by itself once playback stops. A position of -1
   * shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTimeFor(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      // The binder is a ServiceBinder whose serviceRef holds the service instance that all later
      // calls go through.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // If we're already playing, we need to update the seek bar to see the time progress.
      updateSeekBar();
      if (audioService.getState() == AudioService.State.Paused) {
        startBlinking();
      }
      // Three outcomes. If the service already holds a non-empty copy of this playlist, that
      // instance is adopted so the adapter shows the service's own object and position. If the
      // service holds nothing or an empty list, this playlist is handed over. If it holds a
      // different non-empty playlist, that list is left untouched.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Bind it only if it's empty.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // needsInitialLoad is true only on a fresh create, when there is no saved state. It is
        // cleared here, so a rotation does not restart playback. As in refreshPlaylistView, track 0
        // plays only when the service is stopped, or paused on a different playlist.
        if (needsInitialLoad) {
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            // Pretend we tapped the first item.
            playTrackAt(0);
          }
          needsInitialLoad = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      // Only the flag changes here. audioService keeps its old reference until onDestroy, and
      // bindRequested stays true so onStop still unbinds.
      serviceBound = false;
    }
  };

  /**
   * On disconnect, cacheStore is dropped along with the service reference.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      // Queues the cache data file named by CACHE_FILENAME with the newly connected service.
      cacheService.queueCacheFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      cacheServiceBound = false;
      // cacheStore is dropped with the connection, while the cacheService field keeps its
      // reference.
      cacheStore = null;
    }
  };

  /**
   * Builds share text for one item. Example: title "Song", artist "A", no album and year "1999"
   * give "Song (A, 1999)". An item without a title falls back to its uri, and showsUrl() appends
   * the uri after a titled entry. The result always goes through the listening_to format, even
   * when the text stays empty for a null item.
   */
  private String buildNowPlayingText(final AudioItem item) {
    String text = "";
    if (item != null) {
      final String title = item.title;
      if (title == null || title.length() <= 0) {
        final String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
      else {
        text = title;
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean needArtist = artist != null && artist.length() > 0;
        final boolean needAlbum = album != null && album.length() > 0;
        final boolean needYear = year != null && year.length() > 0;
        // Parentheses appear only when at least one of artist, album or year is non-empty.
        // Separators go only between present parts, so album alone gives "(album)" and artist plus
        // year gives "(artist, year)".
        if (needArtist || needAlbum || needYear) {
          text += " (";
          if (needArtist) {
            text += artist;
            if (needAlbum) {
              text += ", " + album;
            }
            if (needYear) {
              text += ", " + year;
            }
          }
          else if (needAlbum) {
            text += album;
            if (needYear) {
              text += ", " + year;
            }
          }
          else if (needYear) {
            text += year;
          }
          text += ")";
        }
        if (item.showsUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the request first, so the dialog callbacks and onRequestPermissionsResult can finish it
   * later. With storage permission already granted, the sound is set at once. Otherwise a
   * rationale dialog or the system prompt runs, and the answer arrives in
   * onRequestPermissionsResult with the type as request code.
   */
  private void requestRingtonePermission(final int type, final int index) {
    pendingPermissionType = type;
    pendingPermissionItem = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain to the user why we need permission.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              // The positive answer asks the system. pendingPermissionType still holds the type
              // stored above, so it doubles as the request code.
              case DialogInterface.BUTTON_POSITIVE: {
                // The response will be captured by onRequestPermissionsResult().
                ActivityCompat.requestPermissions(Audio303327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
              }
              break;
              // The negative button, like any other button, clears the pending request, exactly as
              // cancelling the dialog does.
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
              }
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
        });
      }
      else {
        // The response will be captured by onRequestPermissionsResult().
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // Types other than the three constants fall through doing nothing, yet the pending request
      // is still cleared below.
      switch (type) {
        case REQUEST_TYPE_RINGTONE: {
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        case REQUEST_TYPE_NOTIFICATION: {
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        case REQUEST_TYPE_ALARM: {
          setRingtone(index, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the stored playlist file, passing maxAgeMillisecs
   * unchanged. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
   * latter makes PlaylistManagerReceiver start an expansion.
   */
  private void startPlaylistLoad(final long maxAgeMillisecs) {
    final Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.LOAD", null, this, Audio303327_PlaylistManager.class);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(i);
  }

  /**
   * Fills the dialog-2 fields from an item and an optional fetch result. With a real result, the
   * title becomes the item title, a blank line, then the song title when present.
   * trackInfoShoutcast then lists online or offline status, current and unique listeners, peak,
   * max and bitrate on separate lines. A null or empty result leaves only the item title and an
   * empty status block, which onPrepareDialog hides.
   */
  private void fillTrackInfo(final AudioItem item, final DownloadResult info) {
    // DownloadResult.empty() is compared by reference, so only that exact instance counts as
    // empty.
    if (info != null && info != DownloadResult.empty()) {
      final String newline = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(info.serverStatus != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners)).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              info.peakListeners)).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              info.maxListeners)).append(newline)
          .append(getString(R.string.metadata_bitrate,
              info.bitrate)).toString();
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always blanked here, so those dialog sections stay hidden for
    // fetched info.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from OnlineInfoCallback and directly from onPrepareDialog. It clears the task and
   * pending item right away, then posts the dialog work to the main thread. That work drops
   * progress dialog 3, fills the fields, resets the scroll offset, marks the info as showing and
   * shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult info) {
    infoTask = null;
    pendingInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog, unlike dismiss, discards the managed progress dialog, so the next
          // showDialog(3) builds it fresh through onCreateDialog.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Shuffle on is tinted normalTint and shuffle off is tinted inactiveTint.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
    // Shuffle on keeps the current drawable and only tints it. Any other mode also resets the
    // drawable to the shuffle icon before tinting it inactive.
    final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SHUFFLE: {
          shuffleIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        } break;
        case SEQUENTIAL:
        default:{
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        } break;
      }
    }
  }

  /**
   * Applies a shuffle mode to both playlists, refreshes the indicator, stores the mode with a
   * synchronous commit and optionally shows a toast. The local playlist is reshuffled whenever
   * SHUFFLE is set. The service's playlist is reshuffled separately only when it does not hold the
   * same tracks as the local one. Options-menu callers pass a null message, so they get no toast.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
    final Playlist playlist = this.playlist;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      final boolean canCopy = playlist != null && servicePlaylist.hasSameTracks(playlist);
      if (mode == Playlist.ShuffleMode.SHUFFLE && !canCopy) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
    final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK and ALL_TRACKS both end with normalTint and differ only by icon; OFF uses the
      // plain repeat icon with inactiveTint.
      switch (mode) {
        case ONE_TRACK: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        } break;
        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        } break;
        case OFF:
        default:{
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        } break;
      }
    }
  }

  /**
   * Pushes the repeat mode to the service and the local playlist, then updates the indicator and
   * the PREFS_NAME file. The indicator button cycles through it from OFF to ONE_TRACK to
   * ALL_TRACKS and back to OFF.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, so callers tell them apart by the which argument.
   * Dismissing by back or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
   * the service holds this screen's playlist, so playback of another list leaves the play button
   * visible here.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    boolean playing = false;
    if (isPlaying) {
      if (isServicePlayingPlaylist()) {
        playing = true;
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only with a connected cache service, a non-empty url and an existing file at the path the
   * service maps that url to.
   */
  private boolean isCachedFilePresent(final String url) {
    return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
  }

  /**
   * True when url is not the last URL whose online info fetch failed, so known-failing URLs are not
   * fetched again. A null url gives false.
   */
  private boolean differsFromLastBadHtml(final String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Shared time formatting used by the seek bar, the time labels and the position broadcasts.
   */
  static String formatTimeFor(final int milliseconds) {
    return TimeFormat.format(milliseconds);
  }

  /**
   * Records the pending request, explains it and, on OK, opens the system screen that lets this
   * package write system settings. The answer arrives in onActivityResult under
   * REQUEST_TYPE_WRITE_SETTINGS, which continues with requestRingtonePermission if access was
   * granted.
   */
  private void requestWriteSettings(final int type, final int index) {
    // Show confirmation dialog.
    pendingPermissionType = type;
    pendingPermissionItem = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.mosquito"));
            startActivityForResult(intent, REQUEST_TYPE_WRITE_SETTINGS);
          }
          break;
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
          }
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping its place. Both
   * callers set the playlist field to newPlaylist beforehand, so the matches check compares the
   * service list with the new one. A service playing some other playlist keeps it, and this
   * returns early. A service with no playlist simply receives the new one.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carries the playing position over. The service's own index is trusted only if its item
          // is the service's current item; otherwise the current item is found in the new list by
          // identity, then by uri. Example: index 4 holds track Y while the service plays X, which
          // sits at 6 in the new list, so 6 becomes current. A result of -1 leaves the new list's
          // index unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's player state into the new playlist whenever the service already had
        // a playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 derives normalTint from the toolbar theme's primary color. inactiveTint is a theme-tinted
   * variant of normalTint and is used only for the shuffle and repeat indicators.
   */
  private void applyThemeColors(final int textColor) {
    // If the toolbar theme attribute does not resolve, normalTint keeps its previous value.
    if (textColor == -1) {
      final int attrTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attrTheme != 0) {
        normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, attrTheme));
      }
    }
    else {
      normalTint = textColor;
    }
    // inactiveTint equals normalTint unless the toolbar theme supplies a secondary text color
    // derived from it.
    inactiveTint = normalTint;
    final int attrThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attrThemeRes != 0) {
      inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, attrThemeRes), normalTint);
    }
    // Play, pause, previous, next, the title and both time labels use normalTint. Both mode
    // indicators are reset to inactiveTint here, so updateShuffleIndicator and
    // updateRepeatIndicator must run afterwards for an active mode to show.
    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(normalTint);
    }
    text = (TextView)findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(normalTint);
    }
    image = (ImageView)findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(normalTint);
    }
  }

  /**
   * Validates in order and shows a toast for the first failure: external storage mounted, a
   * playlist present, a valid index, not a live stream, and, for TYPE_RINGTONE only, a device with
   * phone support. On success, SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setRingtone(final int index, final int type) {
    final String extStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      final Playlist playlist = this.playlist;
      if (playlist != null) {
        final AudioItem currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (currentItem != null) {
          if (currentItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
            final Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_ITEM", currentItem);
            i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_TYPE", type);
            startService(i);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(final String text) {
    if (totalTimeText == null) {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  /**
   * Makes the given index current and asks the service to play it. Nothing is sent when the
   * adapter has no item there or the service reference is still null, but the local index is still
   * moved.
   */
  private void playTrackAt(final int index) {
    final Playlist playlist = this.playlist;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
    final AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
    if (currentItem != null) {
      // Hands this playlist over, then sends the play action with the track index through
      // startService. If not yet bound, the same intent is used to bind, so the connection
      // callback can refresh the controls.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // Restart from the current song.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // Send intent message to audio service.
        final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", index);
        startService(i);
        // Clearing the cached title view makes the next prepared updateSeekBar set the title from
        // the service's now-playing text.
        trackTitleText = null;
        if (!serviceBound) {
          bindRequested = true;
          bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }

  private void setCurrentTimeText(final String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display string. Any other value throws
   * IllegalArgumentException, so callers pass only the three sound types.
   */
  private String getRingtoneTypeName(final int type) {
    String name = "";
    switch (type) {
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
      }
      break;
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
      }
      break;
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
      }
      break;
      default: throw new IllegalArgumentException("Invalid type: "+ type);
    }
    return name;
  }

  /**
   * Stores the text before touching the view, so statusText stays current even when the title view
   * is absent.
   */
  private void setTrackTitle(final String text) {
    statusText = text;
    if (trackTitleText == null) {
      trackTitleText = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleText != null) {
      trackTitleText.setText(text);
    }
  }

  /**
   * Builds an empty playlist skeleton carrying the id, stored modes and owner class name, then
   * starts the EXPAND action with the four resource arrays. The manager is told to save after
   * expanding. The result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and both can
   * collapse the refresh spinner started at the end.
   */
  private void startPlaylistExpand() {
    final Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303327_PlaylistManager.class);
    // Create the new playlist.
    final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.playlistId = PLAYLIST_ID;
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.shuffleMode = loadShuffleMode();
    playlistExpander.repeatMode = loadRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    // The skeleton reaches the manager through its static setter, not through the intent.
    Audio303327_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303327_track_files);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303327_track_titles);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303327_track_descriptions);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303327_track_types);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    expandRefreshAction();
  }

  /**
   * Attaches the adapter on first use and otherwise swaps in the current playlist. It then scrolls
   * to the first-visible index saved by savePlaylistState, defaulting to 0. When a fresh launch
   * already has its service, the same auto-play rule as in onServiceConnected runs here.
   */
  private void refreshPlaylistView() {
    if (trackRecycler != null) {
      if (trackRecycler.getAdapter() == null) {
        // Attach an adapter to the recycler.
        trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303327));
      }
      else {
        final PlaylistAdapter adapter = (PlaylistAdapter)trackRecycler.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final int currentIndex = prefs.getInt(LIST_INDEX, 0);
        if (trackLayoutManager != null) {
          trackLayoutManager.scrollToPosition(currentIndex);
        }
      }
      if (needsInitialLoad && playlist != null && audioService != null) {
        final boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !sameAsService)) {
          playTrackAt(0);
        }
        needsInitialLoad = false;
      }
    }
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF when none is saved. The playlist, service and
   * OFF fallbacks below apply only when no preferences object is returned. A stored name that is
   * not an enum constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row in the activity's private preferences, turning -1 (no such
   * row) into 0. With a playlist it also stores the player state name and current index. It runs
   * in onPause and before a manual refresh, and saves nothing before the layout manager exists.
   */
  private void savePlaylistState() {
    if (trackLayoutManager != null) {
      // Save the scroll position.
      int currentIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentIndex == -1) {
        currentIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt(LIST_INDEX, currentIndex);
          if (playlist != null) {
            prefsEditor.putString(PLAYSTATE_SAVE, playlist.playerState.name());
            prefsEditor.putInt(TRACK_SAVE, playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds this screen's playlist, whether or not it is actually playing.
   */
  private boolean isServicePlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Runtime write-settings approval exists only from Build.VERSION_CODES.M (API 23); earlier
   * versions always allow it.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * Stopping always leaves the time visible, whatever phase the blink was in.
   */
  private void stopBlinking() {
    if (blinkRunner != null && currentTimeText != null) {
      blinkRunner.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE hides the ringtone
   * entry and refuses ringtone setting.
   */
  private boolean hasPhoneService() {
    final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Without a menu item yet, the request is remembered for onCreateOptionsMenu.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Always clears the pending flag, so a collapse before the menu exists cancels an earlier expand
   * request.
   */
  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Re-fetches the seek bar on each call, since onStop clears the cached one. With the service on
   * this playlist, the bar is enabled. Once the service is prepared, the bar gets the duration as
   * its max, the title if cleared, the current and total times, and a progress loop while playing.
   * Otherwise the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          final int mediaMax = audioService.getDuration();
          seekBar.setMax(mediaMax);
          if (trackTitleText == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTimeFor(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          final int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(formatTimeFor(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          // Starts progressUpdater, which keeps rescheduling itself while playback continues.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }
          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }
          @Override
          public void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
            // Only user drags seek, and only while the service plays this playlist. Programmatic
            // setProgress calls from the updater and from broadcasts pass fromUser false and never
            // loop back into seekTo.
            if (fromUser && audioService != null) {
              if (isServicePlayingPlaylist()) {
                audioService.seekTo(position);
              }
              setCurrentTimeText(formatTimeFor(position));
            }
          }
        });
        // If the service is currently playing, update buttons to match.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Publishes the current playlist through the manager's static setter and asks it to save to
   * PLAYLIST_FILENAME. Completion arrives as PLAYLIST_SAVED, which needs no handling.
   */
  private void savePlaylistToFile() {
    final Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.action.SAVE", null, this, Audio303327_PlaylistManager.class);
    i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio303327_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  private void startBlinking() {
    if (blinkRunner != null) {
      blinkRunner.start();
    }
  }

  /**
   * Both indicators follow the stored modes, not the playlist fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public void onItemClick(final int position) {
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Group ids encode the action and the item id carries the row position, which
   * onContextItemSelected reads back. Nothing is added for an invalid position. The info entry
   * needs a real item, and the ringtone entry also needs phone support.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    final Playlist playlist = this.playlist;
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtoneMenu && hasPhoneService()) {
        menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotificationMenu) {
        menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmMenu) {
        menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShareMenu) {
        menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio303327_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sActivityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Only the write-settings result is handled. After approval, an interrupted request resumes
   * through requestRingtonePermission, which may still prompt for storage permission; refusal
   * drops the request.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_TYPE_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // Continue the last request that was interrupted.
          if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
            requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play resends this playlist to the service and plays its current index, or 0 without a
   * playlist. Previous and next drive the service when it holds this playlist. Otherwise they only
   * move the local cursor and redraw the list, without starting playback.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          // Restart from the current song.
          audioService.startIndex = 0;
          // Send intent message to audio service.
          final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
          startService(i);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (viewId == R.id.prev) {
        if (isServicePlayingPlaylist()) {
          final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isServicePlayingPlaylist()) {
          final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // The stored mode decides the toggle: SEQUENTIAL turns shuffle on, and anything else turns
        // it off.
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // Toggle the playlist shuffle mode.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
        // state.
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Toggle the audio service repeat mode.
        String message = null;
        switch (repeatMode) {
          case ALL_TRACKS: {
            message = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, message);
          }
          break;
          case OFF: {
            message = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
          }
          break;
          case ONE_TRACK: {
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
          }
          break;
        }
      }
    }
  }

  /**
   * The menu item id is the row position and the group id is the action. Every listed group
   * reports handled, even when its flag is off or the item is missing; only unknown groups reach
   * the superclass. The three sound actions first check write-settings access, then storage
   * permission.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean handled = false;
    final int index = item.getItemId();
    if (index != -1) {
      final int which = item.getGroupId();
      switch (which) {
        case Menu.FIRST: {
          if (allowRingtoneMenu) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_TYPE_RINGTONE, index);
            }
            else {
              requestWriteSettings(REQUEST_TYPE_RINGTONE, index);
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 1: {
          if (allowNotificationMenu) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_TYPE_NOTIFICATION, index);
            }
            else {
              requestWriteSettings(REQUEST_TYPE_NOTIFICATION, index);
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 2: {
          if (allowAlarmMenu) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_TYPE_ALARM, index);
            }
            else {
              requestWriteSettings(REQUEST_TYPE_ALARM, index);
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 3: {
          if (allowShareMenu) {
            // Share builds its text from the tapped row; a missing item or playlist shows a toast
            // and nothing is shared.
            Intent shareIntent = null;
            final Playlist playlist = this.playlist;
            if (playlist != null) {
              final AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                String nowPlaying = buildNowPlayingText(trackItem);
                // Falls back to the app label, resolved from appLabelResId, when the built text is
                // empty.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 5: {
          final Playlist playlist = this.playlist;
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              trackItem.source.isLiveStream();
              // Remembers the item; showDialog(3) then runs onPrepareDialog, which starts the
              // matching info task.
              pendingInfoItem = trackItem;
              showDialog(3);
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 10: {
          final Playlist playlist = this.playlist;
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(index);
            // Only downloadable, non-live items are fetched, with autoplay on. The call goes
            // through the bound cache service when present, otherwise through a DOWNLOAD intent
            // carrying AUTOPLAY true.
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
              // Download and play once it is available.
              if (cacheService != null) {
                cacheService.download(trackItem.uri, false, true);
              }
              else {
                final Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", trackItem.uri);
                i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", true);
                startService(i);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 11: {
          final Playlist playlist = this.playlist;
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(index);
            // Same route as the previous group, but with autoplay off in both the direct call and
            // the intent.
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
              // Download without playing.
              if (cacheService != null) {
                cacheService.download(trackItem.uri, false, false);
              }
              else {
                final Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", trackItem.uri);
                i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", false);
                startService(i);
              }
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 12: {
          // Cancelling a download needs a bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            final AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              cacheService.cancelDownload(trackItem.uri);
            }
          }
          handled = true;
        }
        break;
        // Groups 13 and 14 both play the chosen row exactly as a tap on it would.
        case Menu.FIRST + 13: {
          // Play
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;
        case Menu.FIRST + 14: {
          // Play
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;
        case Menu.FIRST + 15: {
          // Pause
          boolean isSelected = false;
          // Pause and stop act only when the service is on this playlist and the index is the current
          // one, so another list's playback is never affected.
          if (audioService != null && playlist != null) {
            isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          }
          if (isSelected) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(i);
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 16: {
          // Stop
          boolean isSelected = false;
          if (audioService != null && playlist != null) {
            isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          }
          if (isSelected) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 17: {
          // Reset track (to beginning)
          if (audioService != null && playlist != null) {
            boolean needRefresh = false;
            // On this playlist's current track, the service also seeks to 0 and the stored
            // progress is reset. Any other row only has its stored progress set to 0, which needs
            // the cache service. The list redraws only when something changed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(index), 0);
              }
              needRefresh = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
              needRefresh = true;
            }
            if (needRefresh) {
              final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
        }
        break;
        case Menu.FIRST + 18: {
          // Delete cache file for a selected song.
          final Playlist playlist = this.playlist;
          if (playlist != null) {
            final AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              // Deletes the cached file through the bound service, or through a DELETE intent when
              // the service is not bound.
              if (cacheService != null) {
                cacheService.deleteCachedFile(trackItem.uri);
              }
              else {
                final Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", trackItem.uri);
                startService(i);
              }
            }
          }
          handled = true;
        }
        break;
      }
    }
    return handled || super.onContextItemSelected(item);
  }

  /**
   * Sets things up in this order: toolbar title, music controls stub, click listeners, recycler,
   * app label, restored state, playlist source, volume stream, ads, display rotation and theme
   * colors. Restoring state before choosing the source matters, because the restored track-info
   * flags change how old a stored playlist may be.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio303327_activity_title);

    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep its own root id; a null inflate result hides the stub.
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton skipButton = (ImageButton)findViewById(R.id.prev);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }

    skipButton = (ImageButton)findViewById(R.id.next);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }

    skipButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }

    skipButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }

    trackRecycler = (RecyclerView)findViewById(R.id.recycler);
    // Set the adapter later.
    trackRecycler.setHasFixedSize(true);

    trackLayoutManager = new LinearLayoutManager(this);
    trackRecycler.setLayoutManager(trackLayoutManager);

    // -1 means unresolved, so a value set earlier is kept.
    if (appLabelResId == -1) {
      appLabelResId = AppLabelResolver.getDefault(this);
    }

    boolean hasTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // hasTrackInfo is true when a fetch was pending or the dialog was showing at save time.
      hasTrackInfo = pendingInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A fresh launch auto-plays the first track once the list and service are ready, if the service
    // is stopped or paused on another list. A recreated activity never does.
    needsInitialLoad = savedInstanceState == null;

    // When the manager is idle, an expandable playlist is loaded from file with the outcome
    // delivered by broadcast, while a plain one is built straight from the resource arrays and
    // shown at once. While the manager is busy, a fresh launch only recomputes the flags, and the
    // screen waits for the broadcast.
    if (!Audio303327_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio303327_track_types,
          R.array.Audio303327_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The saved playlist file may be up to a day old. 0 is passed while track-info state is
        // being restored.
        long maxAge = !showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        // Example: a fresh launch with no track-info state passes DateUtils.DAY_IN_MILLIS,
        // 86,400,000 ms.
        startPlaylistLoad(maxAge);
      }
      else {
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = PLAYLIST_ID;
        final Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
            R.array.Audio303327_track_files,
            R.array.Audio303327_track_titles,
            R.array.Audio303327_track_descriptions,
            R.array.Audio303327_track_types);
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Stored modes are applied to the playlist before it is built.
        trackExpander.shuffleMode = loadShuffleMode();
        trackExpander.repeatMode = loadRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();
        refreshPlaylistView();
      }
    }
    else {
      // It's running, we'll get a status broadcast when it changes.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio303327_track_types,
            R.array.Audio303327_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expansion shows the refresh spinner again, or defers it until the menu exists.
      if (Audio303327_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }

    // Hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive the tint from the toolbar theme; onToolbarSwatchReady may
    // apply a palette color later.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 wraps the inflated audio_track_info view and is created once; onPrepareDialog fills
   * it before each showing. Both its OK button and cancel clear showingTrackInfo, so the saved
   * state stops reporting it open. Dialog 3 is an indeterminate progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      break;
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch with interruption, clears the
        // pending item and discards the dialog, but only when a task exists.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            // Cancel the networking task.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
      }
      break;
      default: {
        dialog = super.onCreateDialog(id);
      }
      break;
    }
    return dialog;
  }

  /**
   * Share is pinned to the action bar or removed. The refresh item is kept only when
   * needRefreshAction; its reference is stored and any progress requested earlier is replayed. The
   * result comes from the base class's three-argument overload.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        expandRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running info task and drops the pending item and the service reference; unbinding
   * itself happens in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    // Share text: with a prepared service, its now-playing text unless empty or equal to no_track,
    // plus the current item's uri when showsUrl(). Otherwise it uses the local current item, and
    // if the text is still empty, the app label. Example: title "Song" with showsUrl gives the
    // listening_to text for "Song", a space, then the uri.
    switch (item.getItemId()) {
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        }
        else {
          final Playlist playlist = this.playlist;
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        handled = true;
      }
      break;
      case R.id.stop: {
        if (audioService != null) {
          final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        handled = true;
      }
      break;
      case R.id.goto_current_track:{
        // goto_current_track only shows a toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;
      case R.id.repeat_mode_off: {
        // Repeat menu items act only with a playlist; without one they fall through to the
        // superclass.
        final Playlist playlist = this.playlist;
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_single: {
        final Playlist playlist = this.playlist;
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;
      case R.id.repeat_mode_all: {
        final Playlist playlist = this.playlist;
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      }
      break;
      case R.id.refresh: {
        // Saves scroll and player state before expanding, so refreshPlaylistView can scroll back
        // afterwards.
        savePlaylistState();
        startPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
      }
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so the scroll position and player state survive leaving the screen.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Runs before each showDialog. Dialog 2 shows each section (heading, divider line and text
   * together) only when its text is non-empty. Dialog 3 starts the fetch for pendingInfoItem:
   * online for live streams, from the asset file for assets, and from the local path otherwise.
   */
  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case 2: {
        // Filled only while the info is marked as showing and the inflated view exists.
        if (showingTrackInfo && trackInfoView != null) {
          // Fill in the values.
          final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            }
            else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is applied in a posted runnable, so the offset is set after the new
              // text has been laid out.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
      break;
      case 3: {
        final AudioItem currentItem = pendingInfoItem;
        if (currentItem != null) {
          if (currentItem.source.isLiveStream()) {
            // A live stream whose URL failed last time is not fetched again; it gets the empty
            // result, which shows only the item title.
            if (differsFromLastBadHtml(currentItem.uri)) {
              pendingInfoItem = currentItem;
              final OnlineInfoCallback callback = new OnlineInfoCallback(this, currentItem);
              final TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
              infoTask = task;
              task.execute(new String[]{currentItem.uri});
            }
            else {
              showTrackInfo(currentItem, DownloadResult.empty());
            }
          }
          else {
            pendingInfoItem = currentItem;
            final AssetInfoCallback callback = new AssetInfoCallback(this, currentItem);
            if (currentItem.isAsset()) {
              final AssetInfoTask task = new AssetInfoTask(callback);
              infoTask = task;
              try {
                String filepath = currentItem.uri;
                final String folder = playlist.folder;
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3" from the assets; a
                // null or empty folder opens the uri as is.
                if (folder != null && !"".equals(folder)) {
                  filepath = folder + "/" + filepath;
                }
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
              }
              catch (IOException e) {
                // A missing asset clears the task and pending item and posts a toast naming the
                // item, instead of showing the info dialog.
                e.printStackTrace();
                infoTask = null;
                pendingInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new AssetErrorRunnable(this, currentItem));
                }
              }
            }
            else {
              // Non-asset, non-live items are read by LocalInfoTask from their uri as a local
              // path.
              final LocalInfoTask task = new LocalInfoTask(callback);
              infoTask = task;
              task.execute(new String[]{currentItem.uri});
            }
          }
        }
        else {
          // Without a pending item, the progress dialog is simply removed.
          if (mainHandler != null) {
            mainHandler.post(new MissingItemRunnable(this));
          }
        }
      }
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the submenu entries that match the stored modes each time the menu opens.
    final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        final MenuItem toggleShuffleItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (toggleShuffleItem != null) {
          toggleShuffleItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Starts at the OFF item, so a mode outside the switch still checks OFF.
        int repeatModeId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            repeatModeId = R.id.repeat_mode_off;
          }
          break;
          case ONE_TRACK: {
            repeatModeId = R.id.repeat_mode_single;
          }
          break;
          case ALL_TRACKS: {
            repeatModeId = R.id.repeat_mode_all;
          }
          break;
        }
        final MenuItem toggleRepeatItem = repeatMenu.findItem(repeatModeId);
        if (toggleRepeatItem != null) {
          toggleRepeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the types passed by requestRingtonePermission. A grant sets the
   * pending row as that kind of sound, and a denial does nothing. The pending request is cleared
   * afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TYPE_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case REQUEST_TYPE_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case REQUEST_TYPE_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingPermissionItem = -1;
  }

  /**
   * On returning to a stopped screen with an expandable playlist, ads reload and the playlist is
   * refreshed by manager status. EXPANDED expands again, SAVED reloads the file with a one-day
   * limit, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reload();
      final PlaylistStatus status = Audio303327_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the track-info state, the refresh flags and the status text. The dialog's scroll offset
   * is read from its view and written only while the dialog shows.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    final AudioItem currentItem = pendingInfoItem;
    if (currentItem != null) {
      outState.putParcelable("GettingTrackInfo", currentItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Reads the player mode, binds the audio service once per start with the START action, registers
   * the three receivers and refreshes the seek bar. BIND_AUTO_CREATE creates the service if
   * needed, and the connection arrives later in audioServiceConnection.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerMode(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // Create the service (only if not already started).
      final Intent i = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
      bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Register an intent to handle broadcast events.
      final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      // Register an intent to handle broadcast events.
      final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      // Register an intent to handle broadcast events.
      final IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Without a service reference this disables the bar; onServiceConnected calls updateSeekBar
    // again once connected.
    updateSeekBar();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless a save is already under way, cancels
   * the cache task, unbinds, unregisters the receivers, drops cached views and collapses the
   * refresh spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio303327_PlaylistManager.isSaving(this)) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A requested binding is released even before it connects or after a disconnect. Both binding
    // flags are reset so onStart binds again.
    if (bindRequested) {
      // Detach our existing connection.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      // Unregister broadcast listeners.
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      // Unregister broadcast listeners.
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      // Unregister broadcast listeners.
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cleared so later lookups use the current layout; the null title view also makes the next
    // prepared updateSeekBar reset the title.
    trackTitleText = null;
    seekBar = null;

    collapseRefreshAction();
  }

  /**
   * A bgcolor of -1 leaves the controls' background unchanged. The text color goes to
   * applyThemeColors, where -1 again means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int bgcolor, final int textcolor) {
    if (bgcolor != -1) {
      toolbarColor = bgcolor;
      final LinearLayout musicControlsHolder = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControlsHolder != null) {
        musicControlsHolder.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textcolor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the online info result. A null or empty result records the stream's URL as
   * lastBadHtml, so the next info request skips the network. Either way, showTrackInfo posts the
   * dialog.
   */
  class OnlineInfoCallback implements TrackInfoTask.Listener {
    private final Audio303327 activity;
    private final AudioItem item;
    OnlineInfoCallback(final Audio303327 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    @Override
    public void onTrackInfo(final DownloadResult info) {
      if (info == null || info == DownloadResult.empty()) {
        activity.lastBadHtml = item.uri;
      }
      activity.showTrackInfo(item, info);
    }
  }

  /**
   * Completes an asset or local info fetch on the calling thread. It clears the task and pending
   * item, removes dialog 3 and shows dialog 2 with only the item's title and description. The
   * result passed in is not consulted, and artist, album and year keep their previous values.
   */
  class AssetInfoCallback implements TrackInfoTask.Listener {
    private final Audio303327 activity;
    private final AudioItem item;
    AssetInfoCallback(final Audio303327 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    @Override
    public void onTrackInfo(final DownloadResult info) {
      activity.infoTask = null;
      activity.pendingInfoItem = null;
      activity.removeDialog(3);
      activity.trackInfoTitle = item.title; activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }

  /**
   * Example: an item titled "Song" gives the error_locating_file text, a colon and a new line,
   * then "Song"; without a title, a period is appended instead.
   */
  class AssetErrorRunnable implements Runnable {
    private final Audio303327 activity;
    private final AudioItem item;
    AssetErrorRunnable(final Audio303327 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    @Override
    public void run() {
      activity.removeDialog(3);
      activity.pendingInfoItem = null;
      String message = getString(R.string.error_locating_file);
      if (item != null && item.title != null && item.title.length() > 0) {
        message += ":\n" + item.title;
      }
      else {
        message += ".";
      }
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only removes progress dialog 3, for a prepare call that had no pending item.
   */
  class MissingItemRunnable implements Runnable {
    private final Audio303327 activity;
    MissingItemRunnable(final Audio303327 activity) {
      this.activity = activity;
    }
    @Override
    public void run() {
      activity.removeDialog(3);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles manager outcomes. A loaded or expanded playlist replaces the local one, gets its modes
   * overwritten from preferences, is synced to the service, then shown and indicated. A load also
   * saves the list back, refreshes the seek bar and resumes blinking when paused. NOT_LOADED
   * starts an expansion; among errors, only ERROR_EXPANDING collapses the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Compare to the current service playlist.
        final boolean forcePlayListChange =
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // forcePlayListChange was computed against the previous local playlist, before the field
        // is replaced. It is true when the service had no list or had this screen's list, and then
        // the new list is handed over after syncing.
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        final Playlist newPlaylist = Audio303327_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // Only the LOADED branch saves here; the expansion request already asks the manager to
          // save after expanding.
          savePlaylistToFile();
          if (forcePlayListChange) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isServicePlayingPlaylist()
              && audioService.getState() == AudioService.State.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpand();
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean forcePlayListChange =
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        final Playlist newPlaylist = Audio303327_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (forcePlayListChange) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        collapseRefreshAction();
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      }
      else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant; all statuses
          // other than ERROR_EXPANDING are ignored.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              collapseRefreshAction();
            }
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates buttons,
   * seek bar, blink and title per state, then redraws the list. POSITION_CHANGED moves the bar,
   * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title;
   * TRACK_CHANGED is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (isServicePlayingPlaylist()) {
        if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.STATE");
          intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
          switch (AudioService.State.valueOf(stateName)) {
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
            } break;
            // Stopped blanks the title unless it already shows no_track, so the no_track text
            // survives a stop.
            case Stopped: {
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            } break;
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
            } break;
            case Paused: {
              updatePlayPauseButtons(false);
              startBlinking();
            } break;
            default:
              break;
          }
          final RecyclerView.Adapter adapter = trackRecycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            final int position = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(formatTimeFor(position));
          }
        }
        else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track. While the service is stopped, a real title is blanked
          // unless no_track is already displayed, matching the Stopped branch.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        }
        else if (!"com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED".equals(action)
            && "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR".equals(action)) {
          final String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's records with the playlist and reports
   * whether anything changed; onPostExecute redraws the list when it did. The activity field must
   * be set before execute, because doInBackground reads the playlist and both services through it.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio303327 activity;

    @Override
    protected final Object doInBackground(final Object[] args) {
      boolean updated = false;
      final AudioCacheService cacheService = activity.cacheService;
      final Playlist playlist = activity.playlist;
      if (playlist != null && cacheService != null) {
        final boolean isCachingEnabled = CachePolicy.isCachingEnabled();
        final boolean isDownloadingEnabled = CachePolicy.isAutoDownloadEnabled();
        // With a service, each cached item is also checked for a stale or current playing status;
        // without one, only deleted files are detected.
        final AudioService audioService = activity.audioService;
        // If we have an audio service, determine what is currently playing.
        if (audioService != null) {
          final boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another list, AudioItem.empty() is the comparison item.
          final AudioItem currentItem = isServicePlaylist
              ? audioService.getCurrentItem()
              : AudioItem.empty();
          final int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize; i++) {
            // Checked per item, so a cancel from onStop ends the loop early; the changes made so
            // far are still reported.
            if (isCancelled()) {
              break;
            }
            final AudioItem item = playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              final boolean isCurrentItem = item.matches(currentItem);
              if (cacheService.hasItem(uri)) {
                // Mark items not available when they are deleted.
                final CacheItem cacheItem = cacheService.getItem(uri);
                // An item stays available only when caching is enabled and its cached file
                // exists; otherwise it is marked unavailable.
                if (cacheItem.available && !(isCachingEnabled && activity.isCachedFilePresent(uri))) {
                  cacheService.setAvailable(uri, false);
                  updated = true;
                }
                final CacheItem.Status status = cacheItem.state;
                // Queued entries start downloading only when auto-download is enabled and the item
                // is downloadable and not live.
                if (isDownloadingEnabled && status == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    cacheService.download(item.uri, false, false);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                    && (!isServicePlaylist || !isCurrentItem)) {
                  // If it's not playing right now, and it's still marked as playing/streaming, fix it.
                  cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  updated = true;
                }
              }
              // The current row is marked STREAMING or PLAYING while playing and PAUSED while
              // paused; other service states leave its status as set above.
              if (isServicePlaylist && isCurrentItem) {
                // Mark current item as playing / paused / streaming.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                    updated = true;
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                    updated = true;
                  }
                }
                else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else {
          // Just check for deleted files.
          final int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize; i++) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (cacheService.hasItem(uri) && cacheService.getItem(uri).available
                  && !(isCachingEnabled && activity.isCachedFilePresent(uri))) {
                cacheService.setAvailable(uri, false);
                updated = true;
              }
            }
          }
        }
      }
      return updated;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(final Object result) {
      // The Boolean returned by doInBackground. The list is redrawn only when the task was not
      // cancelled, something changed and the recycler still exists.
      final Boolean updated = (Boolean)result;
      if (!isCancelled() && updated && activity.trackRecycler != null) {
        // Trigger data set changed in the adapter (which is attached to the recycler).
        final RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
