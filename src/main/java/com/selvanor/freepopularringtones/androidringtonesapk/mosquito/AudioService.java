/*
 * Plays the playlist's items with one MediaPlayer at a time and broadcasts each change to this app
 * only. Commands arrive as start intents (play, pause, stop, previous, next) or as direct calls
 * through the binder. play() releases the old player and prepares a new one asynchronously. The
 * shared PlayerListener then starts it once prepared, moves on at completion as the repeat mode
 * says, and stops on error. State and now-playing text change only through setState and
 * setNowPlayingText, which broadcast just when the value really changes; setState also mirrors the
 * state into the playlist.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * The player service that the screens bind and drive: it plays the items of its playlist with a
 * MediaPlayer and tells the screens of every change by broadcast.
 */
public class AudioService extends Service
{
  public enum State { Preparing, Playing, Paused, Stopped }

  private static final String PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

  /** Position at which setPlaylist starts playback when auto-play is on. */
  public int startIndex;

  /**
   * One listener serves every player that play() creates and acts on this service's fields
   * directly.
   */
  private final PlayerListener listener = new PlayerListener();
  /**
   * null whenever nothing is loaded; play() and stop() release it first.
   */
  private MediaPlayer player;
  private State state = State.Stopped;
  private Playlist playlist;
  /**
   * Set to null by stop(), so the next play() counts as a new track and sends TRACK_CHANGED.
   */
  private AudioItem currentItem;
  private String nowPlayingText = "";
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private boolean autoPlay;

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action))
    {
      int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
      // Resumes without preparing again only when paused and the index is absent or points at the
      // same uri. For example, paused on index 2 and asked for 2 resumes; asked for 3, it starts
      // track 3.
      if (state == State.Paused && (index == -1 || AudioItem.areSame(itemAt(index), currentItem)))
      {
        player.start();
        setState(State.Playing);
      }
      else if (index != -1)
      {
        play(index);
      }
      else if (playlist != null)
      {
        // With no index, plays the playlist's current index if valid, else the first item.
        play(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
      }
    }
    else if (ACTION_PAUSE.equals(action))
    {
      if (state == State.Playing)
      {
        player.pause();
        setState(State.Paused);
      }
    }
    else if (ACTION_STOP.equals(action))
    {
      stop();
    }
    else if (playlist != null && playlist.size() > 0)
    {
      if (ACTION_PREVIOUS.equals(action))
      {
        playlist.previous();
        play(playlist.getCurrentIndex());
      }
      else if (ACTION_NEXT.equals(action))
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        play(playlist.getCurrentIndex());
      }
    }
    // Not sticky: the system does not restart the service to redeliver a lost command.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    // Frees the native player when the service is destroyed.
    releasePlayer();
    super.onDestroy();
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /** Replaces the list, and takes its repeat mode; a playing item keeps playing. */
  public void setPlaylist(Playlist p)
  {
    playlist = p;
    if (p != null)
    {
      // The repeat mode is copied, so later setRepeatMode calls change the service and not the
      // playlist.
      repeatMode = p.repeatMode;
      if (autoPlay)
      {
        // Auto-play starts at startIndex, not at the new playlist's current index.
        play(startIndex);
      }
    }
  }

  public void setAutoPlay(boolean autoPlay)
  {
    this.autoPlay = autoPlay;
  }

  public State getState()
  {
    return state;
  }

  public boolean isPlaying()
  {
    return state == State.Playing;
  }

  public boolean isPaused()
  {
    return state == State.Paused;
  }

  public boolean isStopped()
  {
    return state == State.Stopped;
  }

  /** A track is prepared, so its duration and position are valid. */
  public boolean isPrepared()
  {
    return state == State.Playing || state == State.Paused;
  }

  /** The current item is a live stream that is playing or preparing. */
  public boolean isStreaming()
  {
    return currentItem != null && currentItem.source.isLiveStream()
        && (state == State.Playing || state == State.Preparing);
  }

  public String getNowPlayingText()
  {
    return nowPlayingText;
  }

  /** Position in ms, or -1 when nothing is prepared. */
  public int getCurrentPosition()
  {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /** Duration in ms, or -1 when nothing is prepared or the item is a live stream. */
  public int getDuration()
  {
    return isPrepared() && !currentItem.source.isLiveStream() ? player.getDuration() : -1;
  }

  public void seekTo(int ms)
  {
    if (isPrepared())
    {
      player.seekTo(ms);
      // The broadcast carries the requested position and is sent only when the seek reached the
      // player.
      send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    repeatMode = mode;
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  private AudioItem itemAt(int index)
  {
    // null without a playlist, in which case play() does nothing.
    return playlist != null ? playlist.getItem(index) : null;
  }

  /** Prepares the item at index of the playlist; it starts once prepared. */
  private void play(int index)
  {
    AudioItem item = itemAt(index);
    if (item == null)
    {
      return;
    }
    // The old player is released before the index moves, so two tracks never sound together.
    releasePlayer();
    playlist.setCurrentIndex(index);
    // The same uri counts as the same track, so replaying it sends no TRACK_CHANGED.
    boolean newTrack = !AudioItem.areSame(item, currentItem);
    currentItem = item;
    if (newTrack)
    {
      send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }
    // A null title shows as empty text, because setNowPlayingText calls equals on its argument.
    setNowPlayingText(item.title != null ? item.title : "");
    player = new MediaPlayer();
    player.setOnPreparedListener(listener);
    player.setOnCompletionListener(listener);
    player.setOnErrorListener(listener);
    try
    {
      if (item.isAsset())
      {
        String folder = playlist.folder;
        // Asset paths sit under the playlist folder: folder "tones" with uri "a.mp3" opens
        // "tones/a.mp3". With no folder, the uri is opened as is.
        AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The caller may close the descriptor once setDataSource has returned.
        afd.close();
      }
      else
      {
        player.setDataSource(item.uri);
      }
      // Preparing is broadcast before prepareAsync; onPrepared later moves the state to Playing.
      setState(State.Preparing);
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      // Any failure to open or prepare stops playback and broadcasts the message, or the
      // exception's text when it has no message.
      fail(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /** At the end of a track: replay it, go on, or stop after the last one, as the repeat mode says. */
  private void onTrackEnd()
  {
    if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
    {
      // After completion, start() plays the same track again from its beginning.
      player.start();
    }
    else if (playlist == null || repeatMode == Playlist.RepeatMode.OFF && isLastInPlayOrder())
    {
      // Reached with no playlist, or with repeat off after the last track of the play order,
      // because && binds before ||.
      stop();
    }
    else
    {
      // Any other case moves the playlist on and plays the new index.
      playlist.advance(Playlist.AdvanceReason.MANUAL);
      play(playlist.getCurrentIndex());
    }
  }

  private boolean isLastInPlayOrder()
  {
    List<Integer> order = playlist.playOrder();
    // Compares with the last entry of the play order, not of the list: with order [2, 0, 1],
    // current index 1 is the last.
    return playlist.getCurrentIndex() == order.get(order.size() - 1);
  }

  private void fail(String message)
  {
    // stop() runs first, so receivers see Stopped before the error broadcast.
    stop();
    send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
  }

  private void stop()
  {
    releasePlayer();
    currentItem = null;
    setState(State.Stopped);
    setNowPlayingText("");
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  private void setState(State newState)
  {
    // Nothing is broadcast when the state is unchanged; stopping twice sends one STATE_CHANGED.
    if (newState != state)
    {
      state = newState;
      if (playlist != null)
      {
        // The playlist's playerState follows every change made while a playlist is set.
        playlist.playerState = newState;
      }
      send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
          .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }
  }

  private void setNowPlayingText(String text)
  {
    if (!text.equals(nowPlayingText))
    {
      nowPlayingText = text;
      send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }
  }

  private void send(Intent intent)
  {
    // The default category and the own package limit delivery to this app's receivers.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  private final class PlayerListener
      implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
  {
    @Override
    public void onPrepared(MediaPlayer mp)
    {
      // Playback starts as soon as preparation ends; no separate start command is needed.
      mp.start();
      setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
      onTrackEnd();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
      fail("MediaPlayer error " + what + "/" + extra);
      // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
      return true;
    }
  }
}
