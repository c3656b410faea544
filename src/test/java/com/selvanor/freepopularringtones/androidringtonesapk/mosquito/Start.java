package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not part of the test suite): starts one screen as the launcher does and
 * prints what it shows once its first track plays.
 * Run: mvn -q test -Dtest=Start -Dscreen=Audio303327
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws ClassNotFoundException
  {
    String name = System.getProperty("screen", "Audio303327");
    Class<? extends Activity> screen = Class.forName(Start.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
    ScreenHost host = new ScreenHost(screen);
    Activity activity = host.screen();
    System.out.println("Screen: " + activity.getTitle());
    RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
    for (int i = 0; i < rows.getChildCount(); i++)
    {
      System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
          + " - " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText());
    }
    System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
        + " [" + host.player.getState() + "]");
  }
}
