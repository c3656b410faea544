package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormat
{
  private TimeFormat()
  {
  }

  /** "m:ss", with as many minute digits as needed; 0 and negatives give "0:00". */
  public static String format(int ms)
  {
    int seconds = Math.max(ms, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
