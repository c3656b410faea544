package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.Context;

/**
 * The app name that a share text names when it has nothing better ("listening to %s"). The screens
 * keep the string id in fields named after colours, hence the class name.
 */
public final class ColorResolver
{
  private ColorResolver()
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
