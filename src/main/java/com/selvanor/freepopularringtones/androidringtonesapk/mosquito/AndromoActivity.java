package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it lays out the content through the setContentView() hook, sets up
 * the action bar (Up only when a parent activity is reachable), and hands the toolbar colours to
 * the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  /**
   * Tells whether an activity's parent screen exists: one of the class names of
   * getParentClassNamesArray() is an activity declared in this app.
   */
  public static class ParentChecker
  {
    public ParentChecker()
    {
    }

    /** The theme name changes nothing. */
    public boolean isReachable(Activity activity, String themeName)
    {
      PackageManager packageManager = activity.getPackageManager();
      for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
      {
        try
        {
          packageManager.getActivityInfo(new ComponentName(activity, className), 0);
          return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
          // Not declared here: try the next name.
        }
      }
      return false;
    }
  }

  /** Sets the screen's layout; runs inside onCreate, so the screen finds its views after super.onCreate. */
  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  /** The toolbar colours; -1 means no colour. */
  protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      if (isToolbarEnabled())
      {
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
      else
      {
        actionBar.hide();
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(-1, -1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void setToolbarTitle(int resId)
  {
    setTitle(resId);
  }

  /** Called by a screen after it inflated its menu; adds nothing. The flag is unused. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
  {
    return super.onCreateOptionsMenu(menu);
  }
}
