package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.Context;

/**
 * The player settings a screen reads when it starts.
 */
public final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  public static PlayerMode getPlayerMode(Context c)
  {
    return PlayerMode.STREAM;
  }
}
