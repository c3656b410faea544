package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils
{
  private ThemeUtils()
  {
  }

  /** The colour that attr holds in the theme, or 0. */
  public static int resolveColor(Context c, int attr)
  {
    return color(c, attr, 0);
  }

  /** The resource id that attr references in the theme, or 0. */
  public static int resolveResourceId(Context c, int attr)
  {
    TypedArray a = c.obtainStyledAttributes(new int[] { attr });
    int resId = a.getResourceId(0, 0);
    a.recycle();
    return resId;
  }

  public static Context obtainTheme(Context c, int themeResId)
  {
    return new ContextThemeWrapper(c, themeResId);
  }

  /** The default colour of the theme's primary text. */
  public static int getPrimaryTextColor(Context themed)
  {
    return color(themed, android.R.attr.textColorPrimary, 0);
  }

  /** The default colour of the theme's secondary text, or fallback. */
  public static int getSecondaryTextColor(Context themed, int fallback)
  {
    return color(themed, android.R.attr.textColorSecondary, fallback);
  }

  /** A colour attribute; a colour state list gives its default colour. */
  private static int color(Context c, int attr, int fallback)
  {
    TypedArray a = c.obtainStyledAttributes(new int[] { attr });
    int color = a.getColor(0, fallback);
    a.recycle();
    return color;
  }
}
