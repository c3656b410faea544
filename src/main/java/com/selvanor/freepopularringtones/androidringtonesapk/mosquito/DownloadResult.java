package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/**
 * The track info a TrackInfoTask delivers: a live stream's server status and song title, or, as
 * empty(), "answered, but nothing to show".
 */
public class DownloadResult
{
  private static final DownloadResult EMPTY = new DownloadResult("");

  /** Non-zero when the stream is online. */
  public int serverStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private final String songTitle;

  DownloadResult(String songTitle)
  {
    this.songTitle = songTitle == null ? "" : songTitle;
  }

  /** The one "no data" result; callers compare it by identity. */
  public static DownloadResult empty()
  {
    return EMPTY;
  }

  /** The song now playing, or "". */
  public String getSongTitle()
  {
    return songTitle;
  }
}
