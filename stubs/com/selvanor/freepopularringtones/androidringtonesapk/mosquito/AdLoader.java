package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills a screen's ad container. This app shows no ads: load
 * leaves the container empty and reload does nothing.
 */
public final class AdLoader
{
  private AdLoader()
  {
  }

  public static void load(Activity a, LinearLayout container)
  {
  }

  public static void reload()
  {
  }
}
