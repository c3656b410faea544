/*
 * Shows one playlist of audio tracks, drives playback through a bound audio service, and lets the
 * user share a track or set it as the ringtone, notification sound or alarm sound. When the track
 * resources do not need expanding, onCreate builds the playlist directly from them. Otherwise a
 * playlist manager service loads or expands it and reports back through broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. The activity's playlist and the
 * service's playlist are reconciled in onServiceConnected and syncServicePlaylist, while shuffle
 * and repeat modes live in shared preferences and are reapplied to each new playlist. Binding and
 * the three receivers are set up in onStart and released in onStop. Setting a sound runs through a
 * write-settings step and then a storage-permission step, with pendingRequestCode and
 * pendingPosition carrying the choice across the system callbacks.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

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

/**
 * The activity is its own click listener for the control buttons and is passed to PlaylistAdapter
 * as both the item-click and the context-menu callback, so list taps arrive in onItemClick and
 * long presses in onCreateItemContextMenu.
 */
public class Audio303332 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {
	private static boolean sShowHints = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Lowercases the type name and appends a suffix, so each call yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio303332_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Registered in onStart and unregistered in onStop, so playlist manager results that arrive
	 * while the activity is stopped are not seen here; onRestart asks the manager for the playlist
	 * again to make up for this.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old activity playlist. It is true when the service
				// holds no playlist or holds the one about to be replaced, and false when no
				// service is bound.
				boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Both modes are read from preferences before the swap so that the loaded playlist
				// takes the user's saved modes and not the ones stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio303332_PlaylistManager.getCurrentPlaylist();
				// A null current playlist from the manager leaves the activity's playlist, list
				// and service untouched.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new instance first, carrying over its current track
					// index where it can, so that the adapter built next already shows the right
					// row.
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager's SAVE action, which
					// also makes it the manager's current playlist.
					savePlaylist();
					// Points the service at the new instance even where syncServicePlaylist
					// returned early, as long as the service had no playlist or held the replaced
					// one.
					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A service that holds this playlist and is paused gets the current-time text
					// blinking again, as onServiceConnected does.
					if (audioService != null) {
						if (serviceHoldsPlaylist()) {
							if (audioService.getState() == AudioService.State.Paused) {
								if (timeBlinker != null) {
									timeBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the playlist is rebuilt by expansion, which
				// ends in PLAYLIST_EXPANDED or an ERROR broadcast.
				expandPlaylist();
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded playlist, but without saving, since expandPlaylist
				// asked the manager to save after expanding, and without a seek bar update.
				boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio303332_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner is hidden even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name; a name matching no PlaylistStatus constant
				// makes valueOf throw IllegalArgumentException.
				String status = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						// Only an expansion error needs handling here, to stop the spinner that
						// expandPlaylist started; other statuses are ignored.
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

	/**
	 * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheStore;
	/**
	 * Set when the cache connection is established; the context-menu cache actions send intents to
	 * AudioCacheService instead while it is null.
	 */
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * serviceBound is true from connection until disconnect or onStop; serviceBindRequested is
	 * true from the bindService call until onStop unbinds. onStart and playTrackAt check them so
	 * only one binding is requested at a time.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBindRequested = false;
	/**
	 * All menu flags start true; the ringtone entry also needs a phone radio, checked in
	 * onCreateItemContextMenu.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
	 * remembers a spinner request made before that item existed, so onCreateOptionsMenu can show
	 * it. Both survive recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Set only on a fresh create and cleared by whichever of setupTrackList or onServiceConnected
	 * first has both a playlist and a service.
	 */
	private boolean needsInitialSync;
	/**
	 * True when the track resources have to be expanded by the manager service; only then is the
	 * playlist saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the instance is retained for a configuration change and cleared in onPause.
	 */
	private boolean retainingInstance;
	boolean showingTrackInfo;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is in flight,
	 * and -1 otherwise.
	 */
	private int pendingRequestCode = -1;
	/**
	 * This carries the playlist position of the chosen item. onContextItemSelected passes the
	 * item position here, and setRingtoneFromItem reads it back as its position argument.
	 */
	private int pendingPosition = -1;
	/**
	 * Compared with a stream's uri by hasChangedHtml; a stream equal to it gets an empty result
	 * instead of a network fetch. It is kept across recreation in the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Refreshed from the podcast preferences in each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves a default; the share fallback text uses it.
	 */
	int appLabelResId = -1;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * controlColor tints the main controls and the active shuffle and repeat indicators, tintColor
	 * the inactive ones. applyToolbarTheme overwrites both, except that controlColor keeps this
	 * value when no toolbar theme resolves.
	 */
	private int controlColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing, saved across
	 * recreation, and compared with the no_track string before the title is blanked.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily and cached. trackTitleView and seekBar are cleared in
	 * onStop, and playTrackAt clears trackTitleView so the next updateSeekBar takes the title from
	 * the service.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The track-info dialog's content; it is stored in the saved state so the dialog can be filled
	 * again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only when the options menu kept the refresh item.
	 */
	private MenuItem refreshMenuItem;
	int trackInfoScrollY;
	/**
	 * The item whose information is being fetched. It is set before dialog 3 is shown, saved
	 * across recreation, and cleared when the information arrives or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running information fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the player's state. It returns true when any entry changed, so onPostExecute redraws
	 * the list once rather than per item. All state is read through the activity field, which must
	 * be set before execute.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio303332 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist or a cache service there is nothing to reconcile, and the result
			// is false.
			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache policy flags are read once per run, not per item.
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, a placeholder item stands in for
					// its current item, so no row of this playlist is matched as current.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled; changes made so far stay,
					// and the result reflects them.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An entry marked available is downgraded when caching is off, its
								// uri is empty, or the file at the cache path is gone. Example:
								// caching on and the cached file deleted, so exists() is false,
								// the entry becomes unavailable and changed becomes true.
								if (cacheItem.available && !(cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())) {
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
								CacheItem.Status state = cacheItem.state;
								// With auto-download on, a queued entry of a downloadable,
								// non-live item starts downloading. The else-if means a queued
								// entry is never also reset to stopped in the same pass.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: streaming gives
							// STREAMING, playing from a file gives PLAYING, paused gives PAUSED,
							// and a stopped service leaves it as it is. This runs even when the
							// item has no cache entry.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service only availability can be checked, so no playback
					// status is touched.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).available
									&& !(cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())) {
								activity.cacheService.setAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// Returned boxed as a Boolean; onPostExecute casts it back.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;
			// The list is redrawn only for a run that was not cancelled, changed something, and
			// still has a list view.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is read from the binder's serviceRef.
			audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
			serviceBound = true;
			// The seek bar is updated before the playlists are reconciled, so it reflects whether
			// the service already held this playlist.
			updateSeekBar();
			if (audioService.getState() == AudioService.State.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist
				// without starting playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The activity adopts the service's instance, so both share one object and the
					// list shows the service's current index and player state. setPlaylistMode
					// relies on this: with one shared object, hasSameTracks prevents a second
					// shuffle.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// needsInitialSync is true only on a fresh create, never after recreation from
				// saved state. Whichever path first has both a playlist and a bound service clears
				// the flag, this one or setupTrackList, and starts track 0 if the service is stopped
				// or paused on a different playlist.
				if (needsInitialSync) {
					if ((audioService.isStopped())
							|| ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
						playTrackAt(0);
					}
					needsInitialSync = false;
				}
			}
			// The indicators are drawn from the saved preferences, whether or not a playlist
			// exists yet.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. serviceBindRequested stays set, so onStart does not
			// bind again until onStop has reset it.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// Once connected, the cache service is given the cache file name of this screen to
			// queue.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueCacheFile("Audio303332_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// The cache store is dropped with the connection.
			cacheServiceBound = false;
			cacheStore = null;
		}
	};
	/**
	 * Toggled on each run of timeBlinker, so the current-time text alternates between visible and
	 * invisible while the player is paused. The first run hides it, since the flag starts false.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the polling ends on
	 * its own when playback stops or the seek bar is cleared in onStop. A position of -1 puts -1
	 * into the progress and "0:00" into the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Builds "title (artist, album, year)" from the parts that are present, then appends the uri
	 * when the item shows its URL, and wraps the result in the listening_to string. Example: title
	 * "Song", artist "X", no album, year "Y" gives "Song (X, Y)". Without a title the uri alone is
	 * used; a null item yields listening_to with an empty text.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
			description = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// The parentheses are added only when at least one of artist, album or year is
			// present, so a bare title stays as it is.
			if ((hasArtist) || (hasAlbum) || (hasYear)) {
				String withDetails = description + " (";
				if (hasArtist) {
					String text = withDetails + artist;
					if (hasAlbum) {
						text = text + ", " + album;
					}
					if (hasYear) {
						text = text + ", " + year;
					}
					description = text;
				} else {
					String text = withDetails;
					if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
						description = text;
					} else {
						description = text;
						if (hasYear) {
							description = text + year;
						}
					}
				}
				description = description + ")";
			}
			// The URL is appended only in the titled branch; the untitled branch already uses the
			// uri as the whole text.
			if (audioItem.showsUrl()) {
				if (description.length() > 0) {
					description = description + " ";
				}
				description = description + audioItem.uri;
			}
		} else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
			description = audioItem.uri;
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * requestCode 1, 2 or 3 chooses ringtone, notification or alarm, and position is the list
	 * position. The pending values are stored first so the permission callback can finish the job.
	 * If permission is already granted, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void requestStorageAndSet(final int requestCode, final int position) {
		// Stored before any check, because the permission and rationale callbacks read these
		// fields instead of the arguments.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the app's own dialog comes first, and OK asks the system
			// with pendingRequestCode so the result comes back under code 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio303332.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// No rationale needed: the system prompt is shown directly and the pending values
				// stay until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held, so the sound is set now; a code other than 1, 2 or 3 sets
			// nothing but still clears the pending values.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, no older than maxAge
	 * milliseconds. The receiver handles the LOADED and NOT_LOADED results, the latter by
	 * expanding the playlist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent loadIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.LOAD", null, this, Audio303332_PlaylistManager.class);
		loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303332_playlist.json");
		loadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * True for any non-null value that differs from lastBadHtml, including when lastBadHtml is
	 * still null.
	 */
	private boolean hasChangedHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	// Hands the activity's playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a playlist to hand over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist simply receives the new one, without index carry-over.
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's playlist no longer matches the activity's, the new playlist
				// is handed over only if it is the same playlist; otherwise the method returns and
				// the service keeps its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the service's
					// current item. Otherwise the item is searched in the new playlist, first by
					// item and then by uri, and a missing current item gives -1. Example: the
					// service is at index 3 and item 3 is its current track, so the new playlist
					// is also set to index 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is invalid in the new playlist, such as -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, so its rows can show whether
				// the current track plays or pauses.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Called from the information tasks' listeners. The work is posted to the handler, which was
	 * created with the activity, so the dialogs are changed on the main thread. The task and
	 * pending item are cleared first, so a recreation after this point does not fetch again.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// A non-empty result gives the title, a blank line and the song title, plus a
					// server block with status, listeners, peak, maximum and bitrate on separate
					// lines. A null or empty result gives only the item's title and no server
					// block.
					if (result != null && result != DownloadResult.empty()) {
						String separator = System.getProperty("line.separator");
						String titleText = result.getSongTitle().length() > 0 ? audioItem.title + separator + separator + result.getSongTitle() : audioItem.title;
						String serverStatusText, currentListenersText, peakListenersText, maxListenersText, bitRateText;
						serverStatusText = result.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						currentListenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
						maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
						bitRateText = getString(R.string.metadata_bitrate, result.bitrate);
						String serverInfo;
						serverInfo = serverStatusText + separator + currentListenersText + separator + peakListenersText + separator + maxListenersText + separator + bitRateText;
						trackInfoTitle = titleText;
						trackInfoShoutcast = serverInfo;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(audioItem.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
		ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			// Shuffle on tints the button with controlColor and keeps its current drawable;
			// sequential and any other mode restore the shuffle icon in tintColor.
			switch (playMode) {
				case SHUFFLE:
					shuffleImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when the mode is SHUFFLE. The mode is stored under PLAYLIST_MODE, which getPlaylistMode and
	 * PlaylistManagerReceiver read back. An empty or null message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When both sides already hold the same tracks the service's list is not
					// shuffled again; with no activity playlist it is always shuffled.
					if (!servicePlaylist.hasSameTracks(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getPlaylistMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageButton != null) {
			// Repeat-one and repeat-all are drawn in controlColor as active; OFF and any other
			// mode use the plain repeat icon in tintColor.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated even when no playlist exists, then the playlist, indicator and the
	 * REPEAT_MODE preference that getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener that switches on which button; dismissing by back or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		// The pause button shows only when playing and the service holds this playlist; exactly
		// one of the two buttons is visible when both exist.
		if ((playing) && (serviceHoldsPlaylist())) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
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
	 * Checks run in order: external storage mounted, a playlist, a valid position, not a live
	 * stream, and for a ringtone a phone radio. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the type. Each failed check shows its own long toast.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				// An invalid position, such as -1 after the pending values were cleared, leaves
				// the item null and shows the could-not-get-item error.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!isCellularDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Stores the pending choice, then explains in a dialog. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult continues from there;
	 * Cancel or dismissal clears the pending choice.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.mosquito"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	private void applyToolbarTheme(int overlayColor) {
		int toolbarTheme = R.attr.toolbar_theme;
		int themeId;
		// -1 means the color is taken from the toolbar theme's primary text color; any other value
		// is used as given.
		if (overlayColor == -1) {
			themeId = ThemeUtils.resolveResourceId(this, toolbarTheme);
			if (themeId != 0) {
				controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
			}
		} else {
			controlColor = overlayColor;
		}
		// tintColor starts as controlColor, which also serves as the fallback passed for the
		// theme's secondary text color.
		tintColor = controlColor;
		int tintThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tintThemeId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, tintThemeId), controlColor);
		}
		// Main controls, title and times get controlColor; shuffle and repeat get tintColor here,
		// and updateShuffleIndicator and updateRepeatIndicator later recolor whichever is active.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(controlColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(controlColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(controlColor);
		}
	}

	/**
	 * The playlist index is moved first, and the item is read from the adapter. With both an item
	 * and a service, the service gets this playlist without auto-play and a play action for that
	 * index. Without a service the index still moves but nothing plays. recyclerView must already
	 * exist.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Cleared so the next updateSeekBar sets the title from the service's now-playing
			// text.
			trackTitleView = null;
			// A service not yet bound is bound with the same play intent; once connected,
			// onServiceConnected updates the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		String name;
		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTrackTitle(String title) {
		// Kept even when the view cannot be found, so the text can be saved and restored with the
		// instance.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with the current modes, publishes it as the manager's current
	 * playlist, and sends EXPAND with the resource ids of the track arrays. SAVE_AFTER_EXPANDING
	 * makes the manager save the result. The spinner shown at the end stays until an EXPANDED or
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303332_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio303332/playlist_786223_504518_303332";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Playlist preloadedPlaylist = playlistExpander.build();
		Audio303332_PlaylistManager.setCurrentPlaylist(preloadedPlaylist);
		startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303332_track_files);
		startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303332_track_titles);
		startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303332_track_descriptions);
		startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303332_track_types);
		startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303332_playlist.json");
		startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshAction();
	}

	private void setupTrackList() {
		if (recyclerView != null) {
			// The adapter is created once and then only handed each new playlist, so the list
			// keeps its layout manager and state.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303332));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Restores the first fully visible row that savePlaybackState stored, or row 0
				// when none was stored.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if ((needsInitialSync) && (playlist != null) && (audioService != null)) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrackAt(0);
				}
				needsInitialSync = false;
			}
		}
	}

	/**
	 * A missing key gives OFF, and a stored name that matches no constant makes valueOf throw. The
	 * playlist, service and OFF fallbacks run only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * valueOf never returns null, so the fallbacks below run only when getSharedPreferences
	 * returns null. A stored name that matches no ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
	 * and current track index when a playlist exists. These go to the activity's own preferences
	 * file, not the shared mode file. Runs on each pause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (positionIndex == RecyclerView.NO_POSITION) {
				positionIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", positionIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * This is true whenever the audio service holds this same playlist, whether it is playing,
	 * paused or stopped. Most UI updates use it to decide whether service state
	 * belongs to this screen.
	 */
	private boolean serviceHoldsPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Runtime write-settings permission exists from API 23; below that the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as non-cellular; a missing telephony service is treated as
		// cellular.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshAction() {
		// With the menu item present the spinner is shown now; otherwise the request is remembered
		// and onCreateOptionsMenu shows it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// The deferred request is cleared even when there is no menu item, so a later menu
		// creation does not show a stale spinner.
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on each call, because onStop clears the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean active;
			// The bar is enabled only while the service holds this playlist; a service playing
			// another playlist leaves it disabled.
			if (audioService != null && serviceHoldsPlaylist()) {
				active = true;
			} else {
				active = false;
			}
			boolean seekable = active;
			if (seekable) {
				seekBar.setEnabled(true);
				// An unprepared track shows progress 0 and leaves the duration and time texts as
				// they were.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, which
					// happens after playTrackAt or onStop cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					int duration;
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// The progress updater starts only while playing; it then keeps reposting
					// itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist's player; the time text
						// follows the drag even when no seek happens.
						if ((fromUser) && (audioService != null)) {
							if (serviceHoldsPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The current playlist is published to the manager before SAVE is sent, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.action.SAVE", null, this, Audio303332_PlaylistManager.class);
		saveIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME", "Audio303332_playlist.json");
		Audio303332_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist position, which
	 * onContextItemSelected decodes. An invalid position adds no entries and sets no header.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isCellularDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int overlayColor, int textAndIconColor) {
		// An overlay of -1 leaves the controls background unchanged; the text and icon color goes
		// to applyToolbarTheme, where -1 again means a theme color.
		if (overlayColor != -1) {
			toolbarColor = overlayColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textAndIconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio303332_activity_title);
		// The stub is replaced by the music controls layout; NO_ID lets the inflated view keep the
		// id from its own layout. A null result hides the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = musicControlsStub.inflate();
			if (controlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain this list; a missing recycler would fail at setHasFixedSize.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once per instance.
		if (appLabelResId == -1) {
			appLabelResId = AppLabelResolver.getDefault(this);
		}
		boolean pendingTrackInfo = false;
		// After recreation the track-info dialog content, status text, spinner flags and
		// expandability are restored, and the title view gets the saved status text back.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A fresh launch starts track 0 once the playlist and the service are both ready, if the
		// service is stopped or paused on another playlist. A recreated activity never does.
		needsInitialSync = savedInstanceState == null;
		// While the manager is idle, a playlist that needs no expansion is built from resources at
		// once. One that needs expansion is loaded from its saved file instead, and the receiver
		// takes over from there.
		if (!Audio303332_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio303332_track_types, R.array.Audio303332_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio303332/playlist_786223_504518_303332";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio303332_track_files, R.array.Audio303332_track_titles, R.array.Audio303332_track_descriptions, R.array.Audio303332_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				setupTrackList();
			} else {
				needRefreshAction = true;
				// Age 0 is used when a track-info dialog was showing or being fetched before
				// recreation.
				long maxAge = !showingTrackInfo && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistIfStale(maxAge);
			}
		} else {
			// While the manager is busy, the playlist arrives later through the receiver. Only a
			// fresh launch recomputes expandability, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio303332_track_types, R.array.Audio303332_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio303332_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Initial colors come from the theme; onToolbarSwatchReady may replace them later.
		applyToolbarTheme(-1);
	}

	/**
	 * Play hands this playlist to the service and starts the playlist's current index, or 0
	 * without a playlist. Prev and next go to the service when it holds this playlist, or else
	 * only move the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		int id = 0;
		int trackIndex = 0;
		if (view != null) {
			id = view.getId();
			if (id == R.id.play) {
				// Without a bound service, play does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				if (serviceHoldsPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (serviceHoldsPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are stored on each pause, so setupTrackList can
		// restore the list later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running information fetch is cancelled so its listener does not run against a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		// Share is shown as an action if there is room, or removed when disabled.
		if (shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept and remembered only when a refresh is needed, and a spinner
		// deferred by showRefreshAction is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		int menuItemId = menuItem.getItemId();
		switch (menuItemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The shuffle entries change the mode but stay unhandled, so the superclass also
			// receives them.
			case R.id.shuffle_mode_off:
				handled = false;
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries are handled only when a playlist exists; otherwise they pass to
				// the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Share text prefers the service's now-playing text when a track is prepared, adding
			// the uri if shown. Otherwise it describes the playlist's current item, and last of
			// all it names the app.
			case R.id.share:
				String share = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track string is excluded so the text never says the user is listening
					// to no track.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.showsUrl()) {
						if (share.length() > 0) {
							share = share + " ";
						}
						share = share + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					share = describeTrack(currentTrack);
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(shareIntent);
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Groups 1 to 3 set a sound: the write-settings step runs first when not yet allowed, then the
	 * storage step. Group 4 shares, group 6 fetches track information, and groups 11 to 19 act on
	 * the cache or on playback for the row's position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;
		// The item id is the playlist position set in onCreateItemContextMenu. -1 goes straight
		// to the superclass.
		int itemPosition = menuItem.getItemId();
		if (itemPosition != -1) {
			switch (menuItem.getGroupId()) {
				// Each sound entry is gated by its menu flag again, and the group number doubles
				// as the request code for the permission steps.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(1, itemPosition);
						} else {
							requestWriteSettingsPermission(1, itemPosition);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(2, itemPosition);
						} else {
							requestWriteSettingsPermission(2, itemPosition);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(3, itemPosition);
						} else {
							requestWriteSettingsPermission(3, itemPosition);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemPosition);
							if (audioItem != null) {
								String share = "";
								share = describeTrack(audioItem);
								// describeTrack always wraps its text in listening_to, so this
								// fallback is reached only when that string is empty.
								if (share.length() == 0) {
									share = getString(R.string.listening_to, AppLabelResolver.resolve(this, appLabelResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, share);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null) {
							selectedItem.source.isLiveStream();
							// Dialog 3's onPrepareDialog starts the fetch for this item.
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						// Downloads apply only to downloadable items that are not live streams;
						// group 11 asks for autoplay after download, group 12 does not.
						if (selectedItem != null && selectedItem.isDownloadable()) {
							boolean isLiveStream = selectedItem.source.isLiveStream();
							if (!isLiveStream) {
								// Without a bound cache service, the request is sent as an intent
								// to the cache service instead.
								if (cacheService != null) {
									cacheService.download(selectedItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null && selectedItem.isDownloadable()) {
							boolean isLiveStream = selectedItem.source.isLiveStream();
							if (!isLiveStream) {
								if (cacheService != null) {
									cacheService.download(selectedItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(itemPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(itemPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause, stop and rewind act only on the row that is the current track of
						// the playlist the service holds.
						boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
						if (matched && playlist.isCurrentIndex(itemPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
						if (matched && playlist.isCurrentIndex(itemPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;
						boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
						if (matched && playlist.isCurrentIndex(itemPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							// Rewinding also resets the stored progress, and any other row with a
							// cache service only has its stored progress reset; the list is
							// redrawn after either.
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemPosition), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemPosition), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null) {
							if (cacheService != null) {
								// Deletes the cached file directly, or through a DELETE intent
								// when the cache service is not bound.
								cacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained instance for a configuration change; it stays true until the next
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 is the track-info view; closing it by OK or cancel clears showingTrackInfo so
		// it is not shown again after recreation.
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
		} else if (id == 3) {
			// Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch
			// and removes the dialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info views are filled only while showingTrackInfo is true. Each section shows its
		// heading, line and text when it has a value and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or missing title falls back to the track_has_no_title string.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text has been laid
								// out; scrolling before layout would have no content to move
								// through.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that fits the item: a local file, an asset, or a live
			// stream queried over the network. The listener removes the progress dialog or hands
			// the result to showTrackInfo.
			if (pendingTrackInfoItem != null) {
				if (!pendingTrackInfoItem.source.isLiveStream()) {
					final AudioItem fileItem = pendingTrackInfoItem;
					TrackInfoTask.Listener fileInfoListener = new TrackInfoTask.Listener() {
						public final void hideDialog() {
							removeDialog(3);
						}

						@Override
						public final void onTrackInfo(DownloadResult result) {
							showTrackInfo(fileItem, result);
						}
					};
					if (!fileItem.isAsset()) {
						pendingTrackInfoItem = fileItem;
						LocalInfoTask localInfoTask = new LocalInfoTask(fileInfoListener);
						trackInfoTask = localInfoTask;
						localInfoTask.execute(new String[]{fileItem.uri});
					} else {
						AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String assetPath = fileItem.uri;
							String folder = playlist.folder;
							// The playlist folder is prefixed when set; for example folder
							// "sounds" and uri "a.mp3" give "sounds/a.mp3", and a null or empty
							// folder leaves the uri as is.
							if ((folder != null) && (!"".equals(folder))) {
								assetPath = folder + "/" + assetPath;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(fileItem, null);
									}
								});
							}
						}
					}
				} else {
					// A stream whose uri equals lastBadHtml is not fetched again; it gets the
					// empty result, which shows the title only.
					if (hasChangedHtml(pendingTrackInfoItem.uri)) {
						final AudioItem streamItem = pendingTrackInfoItem;
						pendingTrackInfoItem = streamItem;
						TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
							public final void hideDialog() {
								removeDialog(3);
							}

							@Override
							public final void onTrackInfo(DownloadResult result) {
								showTrackInfo(streamItem, result);
							}
						};
						TrackInfoFetchTask trackInfoFetchTask = new TrackInfoFetchTask(streamInfoListener);
						trackInfoTask = trackInfoFetchTask;
						trackInfoFetchTask.execute(new String[]{streamItem.uri});
					} else {
						showTrackInfo(pendingTrackInfoItem, DownloadResult.empty());
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entries that match the stored modes, so the menu agrees with
				// the indicators.
				MenuItem checkedItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemId;
				switch (getRepeatMode()) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved so onCreate knows a fetch was under way.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; onCreate falls back to
		// 0 when it was not saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		// Binds once per start with the START action; BIND_AUTO_CREATE creates the service if
		// needed, and onServiceConnected does the rest.
		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if none is held, and its filter carries the default
		// category as well as its actions.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303332.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Refreshes the seek bar with whatever service is still held from before.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding.
		if ((playlistExpandable) && (!Audio303332_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBindRequested) {
			// A requested binding is released, connected or not. Both flags are reset together
			// so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// The spinner is hidden because the receiver that would hide it is now unregistered.
		hideRefreshAction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the system write-settings screen. With permission now granted and a
		// full pending choice, the storage step runs; otherwise the pending choice is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
					requestStorageAndSet(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 set the matching sound at pendingPosition if the first permission was
		// granted. The pending values are cleared for every code, including those passed to the
		// superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: the manager's stored status chooses between
		// expanding again and loading a saved copy no older than a day.
		if (playlistExpandable) {
			AdLoader.reload();
			PlaylistStatus playlistStatus = Audio303332_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Acts only while the service holds this playlist, so broadcasts about another screen's
	 * playback are ignored. It covers state changes, position, title text and errors from the
	 * audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((serviceHoldsPlaylist())) {
				if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.STATE");
					intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
					// The state extra is an enum name; a missing or unknown name makes valueOf
					// throw.
					switch (AudioService.State.valueOf(state)) {
						// Playing refreshes the seek bar, shows pause and stops the blink with the
						// time visible. Paused starts the blink, Stopped resets progress and time,
						// and Preparing shows the service's title with the progress reset.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (timeBlinker != null && currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (timeBlinker != null) {
								timeBlinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (timeBlinker != null && currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked, unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (timeBlinker != null && currentTimeView != null) {
								timeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}
					// The list is redrawn after each state change so rows show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newTrackTitle = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track text. While stopped, a non-empty title
					// is replaced by an empty one unless the view shows no_track; for example, a
					// stopped player with a song title on screen blanks it.
					if (newTrackTitle == null || newTrackTitle.length() == 0) {
						newTrackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newTrackTitle = "";
						}
					}
					setTrackTitle(newTrackTitle);
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Recognises both the ringtone-set and error broadcasts but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
