package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/**
 * One entry of the audio cache: whether its file is complete, its status, and for the store its
 * file path and playback position.
 */
public class CacheItem
{
  public enum Status
  {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  /** The cached file is complete. */
  public boolean available;
  public Status state = Status.NONE;
  String path = "";
  int progress;

  /** A fresh item: NONE, not available. */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
