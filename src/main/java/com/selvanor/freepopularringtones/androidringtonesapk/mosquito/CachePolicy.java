package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.os.Environment;

/**
 * The rules the screens and the cache service follow for cached files.
 */
public final class CachePolicy
{
  private CachePolicy()
  {
  }

  /** Cached files are kept (when false, entries marked available are demoted). */
  public static boolean isCachingEnabled()
  {
    return true;
  }

  /** QUEUED entries may be fetched by a sync pass. */
  public static boolean isAutoDownloadEnabled()
  {
    return true;
  }

  public static boolean isStorageAvailable()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
