/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService instead of playing audio itself. The playlist is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio303331_PlaylistManager; PlaylistManagerReceiver turns that manager's broadcasts into a new
 * playlist, and syncServicePlaylist hands it to the service. AudioServiceReceiver and a one-second
 * poller keep the seek bar, time labels and title in step with the service. An AudioCacheService,
 * when connected, handles downloads, and CacheCheckTask reconciles its records with the files on
 * disk. A per-row context menu offers track info, sharing, and setting a track as ringtone,
 * notification or alarm sound once the needed permissions are granted. Bindings and receivers are
 * set up in onStart and released in onStop, so code that depends on the service checks
 * audioService for null first.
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

/*
    This activity displays a list of audio items
 */
public class Audio303331 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Resource id of the application label used when share text would otherwise be empty. onCreate
     * resolves it through AppLabelResolver.getDefault, and the share paths pass it to
     * AppLabelResolver.resolve.
     */
    int appLabelResId = -1;

    /**
     * Text for the track-info dialog. showTrackInfo fills it, onPrepareDialog reads it, and
     * onSaveInstanceState and onCreate carry it across recreation. A null or empty field hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched while the progress dialog is up. It is set from the
     * context menu and cleared by showTrackInfo, a cancel or a failed asset open. It is saved with
     * the instance state, so a recreated activity can run the lookup again when the managed dialog
     * is shown again.
     */
    AudioItem gettingTrackInfo;
    /**
     * Ringtone request parked while a permission screen or dialog is open. The type is 1, 2 or 3,
     * for ringtone, notification or alarm sound, and the second field holds the playlist index. A
     * value of -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private int displayRotation = -1;

    /**
     * The activity's own playlist. PlaylistManagerReceiver may replace it wholesale, and
     * onServiceConnected may replace it with the service's instance, so other code should not keep
     * an older reference to it.
     */
    private Playlist playlist;

    /**
     * Vertical scroll offset of the track-info dialog. It is saved only while that dialog is
     * showing and restored by a posted scrollTo in onPrepareDialog. showTrackInfo resets it to 0
     * for each newly fetched track.
     */
    int trackInfoScrollY;

    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private Toast toast = null;

    /**
     * True while the track-info dialog should be visible. The dialog's OK button or a cancel
     * clears it. It is saved across recreation, and it shortens the playlist load age in onCreate
     * to 0.
     */
    boolean showingTrackInfo;
    /**
     * Set only when onCreate receives no saved state. refreshAdapter and onServiceConnected both
     * test it and clear it after use.
     */
    private boolean needsInitialLoad;

    private static boolean sFirstLaunch = true;
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it again on every show.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Last text given to setTrackTitle. It is kept even while the title view is missing, so it can
     * be saved and restored. A stop compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    private AudioCacheStore cacheStore;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected of the cache connection.
     */
    private boolean cacheServiceBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressSeekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;

    /**
     * Receivers registered in onStart and unregistered in onStop. A null value means that receiver
     * is not registered, which keeps each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset on every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Uri compared by isNewTrack. A live stream whose uri equals it skips the network lookup and
     * shows an empty result instead. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Tint colors for the control icons and text; an active tint marks an enabled mode and an
     * inactive tint a disabled one. applyToolbarTheme overwrites both: onCreate calls it with -1,
     * and onToolbarSwatchReady calls it with the swatch text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Swatch color last applied to the control bar background.
     */
    private int toolbarColor;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item once it has found it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item at all; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays need expansion through the playlist manager rather than a direct
     * build from resources.
     */
    private boolean playlistExpandable;

    /**
     * serviceBound is true only while connected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is pending, and
     * onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu and the share action. Each one is checked both when
     * the menu is built and again when the choice is handled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean allowShareOption = true;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing, moving the seek bar and the
     * current-time label. It stops rescheduling itself as soon as isPlaying returns false;
     * updateSeekBar posts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The bar is given -1 as it is,
                    // while the label shows 0:00.
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Phase of the paused-time blink. Each tick shows the label when this is true and hides it
     * when false, then flips the value. Starting from false, the first tick hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current-time label while playback is paused. It is started on Paused and stopped
     * on Preparing, Stopped and Playing, each of which also forces the label visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the running service instance, so later calls go
            // straight to that object.
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueCacheFile("Audio303331_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * On connect, reconciles the activity's playlist with whatever the service already holds
     * before making any playback decision.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first, so position, total time and buttons reflect the
            // service before the list is touched.
            updateSeekBar();

            // A service that is already paused sends no new Paused broadcast, so the blink is
            // started here.
            if (audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // There are three outcomes. If the service holds this same playlist, the
                    // activity adopts the service's instance, current track included, and the rows
                    // show it. If the service holds a different non-empty playlist, that playlist
                    // is left untouched. If the service has no playlist or an empty one, it
                    // receives this playlist with auto play off.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Only a fresh launch (no saved state) starts track 0, and only once, when the
                    // service is stopped or paused on another playlist, as in refreshAdapter. The
                    // flag is cleared so later reconnects do not restart playback.
                    if (needsInitialLoad) {
                        if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playIndex(0);
                        }
                        needsInitialLoad = false;
                    }
                }
            }

            // Indicators are redrawn from the saved modes once the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Row clicks with a negative index are ignored; any other index starts that track through
     * playIndex.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playIndex(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Puts the current playlist into the list. The adapter is created on first use; afterwards
     * only its playlist is swapped. It runs after the direct build in onCreate and after each
     * playlist-manager result.
     */
    private void refreshAdapter() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio303331));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row savePreferences stored under listIndex, or to row 0 when
            // nothing was stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Same first-launch rule as in onServiceConnected. Whichever of the two paths first
            // sees both a playlist and a connected service decides whether to start track 0, and
            // clears the flag.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean serviceIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
                    playIndex(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode from the shared preferences file, with OFF when nothing is
     * stored. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     * The playlist, service and OFF fallbacks are used only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = null;

        prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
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
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the stored
     * preference, in that order. It then shows toastText if that text is non-empty; the menu
     * callers pass null to get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the file before returning, unlike apply, which writes later in the
                // background.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Works like getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = null;

        prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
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
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, shuffling
     * each when the mode is SHUFFLE, then redraws the indicator and stores the choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameTracks reports that it
                // differs from the activity's playlist. When both hold the same tracks, for
                // example after onServiceConnected made them one object, the shuffle just done
                // above is not repeated.
                boolean sameTracks = false;
                if (playlist != null) {
                    sameTracks = servicePlaylist.hasSameTracks(playlist);
                }
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = null;

        prefs = getSharedPreferences("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated presses replace its text instead
     * of queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the icon and tint for the repeat mode. OFF and unknown values use the plain repeat
     * icon with the inactive tint. ALL_TRACKS uses the same icon with the active tint. ONE_TRACK
     * uses the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and use the inactive tint. SHUFFLE only
     * switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the parked ringtone request
     * continues with the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1
                        && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons wired in onCreate. Playback commands reach
     * AudioService as start intents whose action strings come from the service, and they are
     * skipped while audioService is null.
     */
    @Override
    public void onClick(View v) {
        if (v != null ) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and asks it to start at
                    // the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX",
                            index);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to it.
                // Otherwise only the selected entry of the local playlist moves, the rows are
                // redrawn, and nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press steps OFF to ONE_TRACK, then to ALL_TRACKS, and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the device reports a phone type other than none; a missing TelephonyManager counts
     * as supported. The result hides the ringtone entry on devices without a radio and refuses a
     * ringtone request there, while notification and alarm sounds stay allowed.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when the app cannot write system settings. It parks the request and asks the user
     * to open the system screen. The positive button opens that screen for this package with
     * request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvanor.freepopularringtones.androidringtonesapk.mosquito"));
                        startActivityForResult(intent, 50);
                        break;
                    // showPermissionDialog gives both buttons this one listener, so which tells
                    // them apart. Any answer other than OK drops the parked request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. If the permission is missing, it is
     * requested with the ringtone type as the request code, so onRequestPermissionsResult can map
     * codes 1, 2 and 3 back to ringtone, notification and alarm. If it is already granted, the
     * type is applied at once and the parked request cleared.
     */
    private void requestRingtonePermission(final int type, final int index) {

        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial an explanation dialog comes first, and the system request
            // follows only its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio303331.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Example: a choice from context group 2 arrives as type 2 and becomes
            // RingtoneManager.TYPE_NOTIFICATION. A type outside 1 to 3 does nothing, but the
            // parked request is still cleared.
            switch (type) {
                case 1:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds a two-button dialog that routes both buttons to onClick and a cancel, such as the
     * back key, to onCancel.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Before API 23 no runtime grant is needed to write settings, so the result is true there.
     * From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canSave = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSave = Settings.System.canWrite(this);
        }
        return canSave;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Checks the request and hands the copy and registration to SetRingtoneService through a start
     * intent carrying the item, the playlist folder and the type. The checks run in this order:
     * external storage mounted, playlist present, valid index with a non-null item, not a live
     * stream, and, for the ringtone type alone, telephony support. Each failure shows its own
     * toast instead.
     */
    private void setAsRingtoneType(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        if (isPhoneSupported() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setIntent = new Intent(Audio303331.this,
                                    SetRingtoneService.class);
                            setIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setIntent);
                        }
                        else {
                            Toast.makeText(Audio303331.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getTypeName(type);
                        Toast.makeText(Audio303331.this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio303331.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio303331.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getTypeName(type);
            Toast.makeText(Audio303331.this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id carries the playlist index and the group id carries the action, as set by
     * onCreateItemContextMenu. An id of -1 goes to the superclass, and so does an unknown group,
     * by returning its result directly. Every matched group counts as handled, even when its inner
     * checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int dataIndex = item.getItemId();

        if (dataIndex != -1) {
            switch (item.getGroupId()) {
                // Group 6 opens the progress dialog, whose onPrepareDialog branch starts the
                // lookup for the item stored in gettingTrackInfo.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(dataIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Groups 1 to 3 pass through the write-settings check and then the storage
                // permission before setAsRingtoneType runs; each step is skipped when its feature
                // switch is off.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, dataIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, dataIndex);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, dataIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, dataIndex);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, dataIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, dataIndex);
                        }
                    }
                    break;
                // Share sends the label from buildTrackLabel as a plain-text ACTION_SEND intent. A
                // missing playlist or item gives a toast instead.
                case 4:
                    if (allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(dataIndex);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                // Empty labels fall back to the application label.
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to,
                                            AppLabelResolver.resolve(this, appLabelResId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playIndex(dataIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean serviceIsPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                            if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(dataIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean serviceIsPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                            if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(dataIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Rewind on the service's current track seeks to 0 and also zeroes the cached
                // progress. On any other track only the cache service's stored progress is zeroed.
                // Both paths need a connected audio service, and the rows are redrawn only when
                // something changed.
                case 18:
                    boolean changed = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean serviceIsPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                            if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(dataIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(dataIndex), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(dataIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, 11 with auto play and
                // 12 without. When the cache service is not connected, the request goes to
                // AudioCacheService through a DOWNLOAD start intent instead of a direct call.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(dataIndex);
                        if (audioItem != null) {
                            boolean canDownload = false;
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLiveStream()) {
                                    canDownload = true;
                                }
                            }
                            if (canDownload) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                else {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(dataIndex);
                        if (audioItem != null) {
                            boolean canDownload = false;
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.source.isLiveStream()) {
                                    canDownload = true;
                                }
                            }
                            if (canDownload) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                                else {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                            }
                        }
                    }
                    break;
                // Delete works the same way: a direct call when connected, a DELETE intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(dataIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancel has no intent fallback and does nothing unless the cache service is
                // connected.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(dataIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id is the
     * row index, which onContextItemSelected reads back. The info entry appears only when the row
     * has an item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone) {
                    if (isPhoneSupported()) {
                        menu.add(1, index, Menu.NONE,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (allowNotification) {
                    menu.add(2, index, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(3, index, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, index, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Wires the player controls, restores saved dialog and menu state, and then obtains the
     * playlist, either directly from resource arrays or through the playlist manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean restoredTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio303331_activity_title);

        // The control bar lives in a ViewStub. Setting View.NO_ID keeps the inflated layout's own
        // id instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // often.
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

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means "not resolved yet".
        if (appLabelResId == -1) {
            appLabelResId = AppLabelResolver.getDefault(this);
        }

        // Restores what onSaveInstanceState stored. A restored gettingTrackInfo means a lookup was
        // in progress, which shortens the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied at once, so the bar is not blank until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialLoad = (savedInstanceState == null);


        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // JSON with a maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while track info is
        // showing or being fetched. A non-expandable playlist is built straight from the four
        // resource arrays and shown. A load's result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio303331_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio303331_track_types,
                    R.array.Audio303331_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long validityMillisecs;
                if (showingTrackInfo || restoredTrackInfo) {
                    validityMillisecs = 0L;
                }
                else {
                    validityMillisecs = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(validityMillisecs);
            }
            else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio303331/playlist_786223_504518_303331";

                expander = expander.fromResources(this,
                        R.array.Audio303331_track_files, R.array.Audio303331_track_titles,
                        R.array.Audio303331_track_descriptions, R.array.Audio303331_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // A load is already running, so none is started. A fresh launch only recomputes
            // whether the refresh action is needed, and a running expansion shows its progress.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio303331_track_types,
                                R.array.Audio303331_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio303331_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the content ad container; onRestart reloads them for expandable playlists.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContainer);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme, since no swatch is
        // known yet.
        applyToolbarTheme(-1);

    }

    /**
     * Builds the managed dialogs once. onPrepareDialog fills them on every showDialog, including
     * the automatic reshow after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its text views and its scroll position.
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels a running lookup and forgets the
                        // item. The dialog is removed, so the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is kept as a toolbar action with its icon when sharing is
     * allowed. The refresh item is kept only when needRefreshAction is set, and a refresh
     * requested before the menu existed is shown now through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

	/**
	 * Cancels any running info lookup and drops the service reference; the binding itself is
	 * released in onStop.
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Refresh stores the preferences and expands the playlist again. Stop sends the stop action.
     * Share composes the text described below. The shuffle items leave handled false, so the
     * superclass also receives them, and the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText = "";

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                savePlaylistAndExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // With a prepared service, the share text is the now-playing text wrapped in
                // listening_to, unless it equals the no_track string, followed by the item uri
                // when showsUrl allows it. Without one, buildTrackLabel labels the playlist's
                // current item. An empty result falls back to the application label.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackLabel(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabelResolver.resolve(this, appLabelResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Preferences are stored on every pause, so the scroll row and current track are kept even if
     * the process is then killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, server status and description) is
     * shown with its text when non-empty. Otherwise the section is hidden together with its
     * heading and divider line. An empty title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text is not laid out yet, and
                            // ScrollView.scrollTo clamps to the content size measured so far.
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
        else if (id == PROGRESS_DIALOG_ID) {
            // Starts the lookup that fits the item: a network fetch for a live stream whose uri
            // differs from lastBadHtml, an immediate empty result for a live stream equal to it,
            // an asset read for bundled files, and a local read otherwise. Each path reports to
            // showTrackInfo.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    if (isNewTrack(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(DownloadResult resultData) {
                                showTrackInfo(audioItem, resultData);
                            }
                        };
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else {
                    gettingTrackInfo = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(DownloadResult resultData) {
                            showTrackInfo(audioItem, resultData);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths get the playlist folder as a prefix when the folder is
                            // set. For example, folder "tones" and uri "a.mp3" open "tones/a.mp3".
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(Audio303331.this,
                                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the dialog is removed on a later
                // pass of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, ticks the submenu entries matching the saved shuffle and repeat
     * modes; unknown values tick the off entries.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int defaultModeItemId = 0;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        defaultModeItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        defaultModeItemId = R.id.shuffle_mode_on;
                        break;
                    default:
                        defaultModeItemId = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem modeItem = shuffleMenu.findItem(defaultModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int defaultModeItemId = 0;
                switch (repeatMode) {
                    case OFF:
                        defaultModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        defaultModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        defaultModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        defaultModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(defaultModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types chosen in requestRingtonePermission. A grant
     * applies the parked index with the matching RingtoneManager type, and a denial does nothing
     * more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared whatever the outcome, including codes handed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back, an expandable playlist is refreshed according to the manager's
     * status. EXPANDED runs the expansion again, and SAVED reloads the file with
     * DateUtils.DAY_IN_MILLIS as the maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio303331_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                savePlaylistAndExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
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
     * Saves the info-dialog text, the item still being looked up, the menu flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem audioItem = gettingTrackInfo;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService and registers the three receivers; onStop undoes each of these, so the
     * two methods must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
        // type 0 travel with the bind intent.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service is playing this
            // playlist.
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Releases everything onStart set up and saves the playlist as needed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to file unless the manager is already saving.
        if (playlistExpandable && !Audio303331_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds afresh.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes the next lookup find them again. Because titleText is null,
        // the next updateSeekBar also refreshes the title from the service.
        titleText = null;
        progressSeekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none was found; otherwise the control bar takes the swatch color. Text
     * colors follow the swatch text color, or the theme when that value is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base activity calls this hook to set the layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the service is playing. It returns whether any record changed, so
     * onPostExecute can redraw the rows. It reaches the activity through its activity field, which
     * doInBackground dereferences, so that field must be set before execute.
     */
    final class CacheCheckTask extends AsyncTask {

        Audio303331 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean downloadOK = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceIsPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the !serviceIsPlayingPlaylist checks below
                    // reset PLAYING/STREAMING records and skip the current-track update, whatever
                    // matches() returns.
                    AudioItem audioItem = serviceIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean trackIsPlaying = item.matches(audioItem);

                            if (activity.cacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                                // A record that claims availability is cleared when caching is off
                                // or the file is gone. Example: available=true, caching on and the
                                // file present gives false; deleting the file makes it true.
                                boolean removeCache = cacheItem.available
                                        && !(cachingEnabled && activity.isCachedFileAvailable(fileUri));
                                if (removeCache) {
                                    activity.cacheService.setAvailable(fileUri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live start downloading without auto play.
                                if (downloadOK && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!serviceIsPlayingPlaylist || !trackIsPlaying) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other states leave its record as it is.
                            if (serviceIsPlayingPlaylist && trackIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.cacheService.setStatus(fileUri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fileUri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability check above is applied.
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (activity.cacheService.hasItem(fileUri)
                                    && activity.cacheService.getItem(fileUri).available
                                    && !(cachingEnabled && activity.isCachedFileAvailable(fileUri))) {
                                activity.cacheService.setAvailable(fileUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && (Boolean) result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts about a playlist other than this activity's are dropped whole, so another
            // player screen does not repaint these controls.
            if (isServicePlayingPlaylist()) {
                if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String strState =
                            intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.STATE");
                    intent.getIntExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.PLAYER_TYPE",
                            0);
                    AudioService.State playerState =
                            AudioService.State.valueOf(strState);
                    // Preparing and Playing show the pause button and a steady time label. Stopped
                    // and Paused show the play button: Stopped also resets the position to 0:00,
                    // and Paused starts the blink.
                    switch (playerState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && currentTimeText != null) {
                                timeBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (progressSeekBar == null) {
                                progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (timeBlinker != null && currentTimeText != null) {
                                timeBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && currentTimeText != null) {
                                timeBlinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they reflect the service's new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (progressSeekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked when the service
                    // is already stopped and the title shows a track, so a late update does not
                    // restore the title of a stopped track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.TRACK_CHANGED".equals(intentAction)) {
                }
                else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra(
                            "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to the activity and, where appropriate, to the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = false;
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the field is replaced. The service gets the new
                // playlist when it has none, or when it holds the same playlist as the old one.
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // The saved modes are read before the swap and applied to the new playlist, so
                // loading does not change the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio303331_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A freshly loaded playlist is written straight back to the file.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, the playlist is built and
                // expanded from resources.
                savePlaylistAndExpand();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio303331_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    // There is no explicit save here, since the EXPAND intent already set
                    // SAVE_AFTER_EXPANDING.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion has finished, so the refresh progress is collapsed.
                hideRefreshAction();
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusStr);
                    // Only ERROR_EXPANDING collapses the refresh action; other statuses are
                    // ignored. valueOf throws for a status name it does not know.
                    switch (status) {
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
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in parentheses joined by ", ", then the uri if showsUrl allows it. Without a title,
     * the uri is used alone. Example: title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            trackLabel = item.title;
            if (trackLabel == null || trackLabel.length() <= 0) {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackLabel = item.uri;
                }
                else {
                    trackLabel = "";
                }
            }
            else {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += trackArtist;
                        if (hasAlbum) {
                            trackLabel += ", ";
                            trackLabel += trackAlbum;
                        }
                        if (hasYear) {
                            trackLabel += ", ";
                            trackLabel += trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        trackLabel += trackAlbum;
                        if (hasYear) {
                            trackLabel += ", ";
                            trackLabel += trackYear;
                        }
                    }
                    else if (hasYear){
                        trackLabel += trackYear;
                    }
                    trackLabel += ")";
                }
                if (item.showsUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            }
        }
        // Every result, even an empty label, goes through the listening_to format string.
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303331_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stores the title in statusText even when the view is missing, so it can be saved with the
     * instance state. The view is found lazily and then cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Both time setters find their view once and cache it.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing validityMillisecs
     * as the maximum age. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long validityMillisecs) {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.LOAD",
                null, this, Audio303331_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
                "Audio303331_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.MAX_AGE_MILLISECS",
                validityMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent starts, because
     * the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.SAVE",
                null, this, Audio303331_PlaylistManager.class);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
                "Audio303331_playlist.json");
        Audio303331_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist from an expander given only this activity's id, modes and owner, and parks
     * it in the manager. The manager is then asked to expand the four resource arrays and save the
     * result. The refresh action shows progress until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void savePlaylistAndExpand() {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303331.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio303331_PlaylistManager.class);
        String playlistId = "Audio303331/playlist_786223_504518_303331";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = playlistId;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio303331_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio303331_track_files);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio303331_track_titles);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio303331_track_descriptions);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio303331_track_types);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.FILENAME",
                "Audio303331_playlist.json");
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    // Hands a replaced playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. A service holding a different playlist returns early and
                // keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only while it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist
                    // by item, then by uri. Example: the service plays the track at index 4, but
                    // the reload moved it to 2; indexOf then finds 2, which becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The service's play state is copied so the list rows and savePreferences, which
                // stores `playerState.name()`, reflect what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a connected cache service, a non-empty uri and an existing file at the path
     * the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileUri) {
        return cacheService != null && fileUri != null && fileUri.length() > 0
                && new File(cacheService.getPath(fileUri)).exists();
    }

    /**
     * Expands the refresh item into its progress view when the menu exists. Otherwise it records
     * the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A play value of true shows the pause button, but only while the service is playing this
     * playlist; in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean play) {

        boolean isServicePlaying = play && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives a lookup result. It clears the lookup state, then on the UI thread removes the
     * progress dialog, fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item,
            final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    String lineSep =
                            System.getProperty("line.separator");
                    // empty() is compared by reference, so only that empty result counts as no
                    // data. With data, the title gets the current song after a blank line, and the
                    // status text lists online state, listeners, peak, maximum and bitrate, one
                    // per line.
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep +
                                    result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(result.serverStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners)+
                                lineSep +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null path that differs from lastBadHtml. With lastBadHtml null, every
     * non-null path counts as new.
     */
    private boolean isNewTrack(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Stores the first fully visible row under listIndex for refreshAdapter, using 0 when no row
     * is fully visible. It also stores the playlist's play state and current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a track. It marks the track current and confirms that the adapter has an item at that
     * index. It then hands the playlist to the service and sends a play intent carrying the index.
     * Nothing is sent while audioService is null.
     */
    private void playIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem target = null;
        if (adapter != null) {
            target = adapter.getItem(index);
        }
        if (target != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.mosquito.extra.TRACK_INDEX",
                        index);
                startService(intent);
                // Clearing titleText makes updateSeekBar fetch the title from the service again.
                titleText = null;
                // After a disconnect the reference can remain while serviceBound is false. Binding
                // again with the play intent reconnects, and onServiceConnected then refreshes the
                // seek bar.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True when isSamePlaylist says the service holds the activity's playlist. Most of the
     * controls' reactions to the service depend on this check.
     */
    private boolean isServicePlayingPlaylist() {
        boolean servicePlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            servicePlaying = playlist.isSamePlaylist(servicePlaylist);
        }
        return servicePlaying;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Finds the seek bar again on each call and enables it only while the service is playing this
     * playlist. With a prepared player it sets the maximum to the duration, fills both time labels
     * (treating -1 as 0:00), and restarts the one-second poller if playing. The listener is
     * attached again on each call.
     */
    private void updateSeekBar() {

        progressSeekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                progressSeekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playerPosition = audioService.getCurrentPosition();
                    if (playerPosition != -1) {
                        progressSeekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormat.format(playerPosition));
                    }
                    else {
                        progressSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressSeekBar.setProgress(0);
                }
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; setProgress calls from the poller and the
                        // receivers are ignored here. A drag always updates the label, but it
                        // seeks only while the service is playing this playlist.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            }
            else {
                progressSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * A value of -1 means no explicit color. The active color then comes from the toolbar theme's
     * primary text color, and stays unchanged if the theme attribute is missing. Otherwise the
     * given color becomes the active color.
     */
    private void applyToolbarTheme(int customTextColorArg) {
        if (customTextColorArg == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        }
        else {
            activeColor = customTextColorArg;
        }
        // The inactive color is the theme's secondary text color derived from the active one;
        // without a theme it equals the active color.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor =
                ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
                        activeColor);
        }
        // The transport buttons, the title and both times take the active color. Shuffle and
        // repeat start with the inactive color until their indicators are redrawn.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }

    }
}
