package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/**
 * The store of cache entries, keyed by source URL: each entry says whether its file is complete,
 * where it lies, its status and the playback position kept for it.
 */
public interface AudioCacheStore
{
  /** Told of every status that setStatus or setProgressStatus writes. */
  interface CacheListener
  {
    void onStatusChanged(String source, CacheItem.Status status);
  }

  CacheItem getItem(String source);

  boolean hasItem(String source);

  boolean isCached(String source);

  CacheItem.Status getStatus(String source);

  /** Creates a missing entry and tells the listener. */
  void setStatus(String source, CacheItem.Status status);

  void setAvailable(String source, boolean available);

  /** The stored playback position. */
  void setProgress(String source, int progress);

  String getPath(String source);

  void setPath(String source, String path);

  String getFileName(String source);

  String createPath(String source);

  String getCacheDirPath();

  /** Creates a missing entry and tells the listener. */
  void setProgressStatus(String source, int progress, CacheItem.Status status);

  /** null clears the listener. */
  void setListener(CacheListener listener);
}
