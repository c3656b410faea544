package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.Context;

/**
 * The app name that a share text names when it has nothing better ("listening to %s").
 */
public final class AppLabelResolver
{
  private AppLabelResolver()
  {
  }

  /** The string id of the application label. */
  public static int getDefault(Context c)
  {
    return c.getApplicationInfo().labelRes;
  }

  /** The string resId, or the application label when resId is 0. */
  public static String resolve(Context c, int resId)
  {
    if (resId == 0)
    {
      return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
    return c.getString(resId);
  }
}
