/*
 * Robolectric tests of the AndromoActivity base through TestScreen, a subclass that fills in the
 * hooks the base calls and logs what it sees into calls. start builds a screen with the chosen
 * parent names and toolbar switch and runs it through setup. The tests then read the log, the
 * support action bar, the up affordance and the finishing state.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
  /** A minimal screen: it records what the base calls, in order. */
  public static class TestScreen extends AndromoActivity
  {
    /**
     * One checker is shared by every TestScreen, and isParentReachable passes it this screen with
     * the "material" argument.
     */
    private static final AndromoActivity.ParentChecker CHECKER = new AndromoActivity.ParentChecker();

    final List<String> calls = new ArrayList<String>();
    String[] parents;
    boolean toolbar = true;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // The entry is added after super.onCreate returns, so "with content" shows that the base had
      // already called the setContentView() hook and inflated the row layout.
      calls.add(findViewById(R.id.row_title) != null ? "onCreate with content" : "onCreate without content");
    }

    @Override
    protected void setContentView()
    {
      setContentView(R.layout.audio_list_row_audio303327);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
      return toolbar;
    }

    @Override
    protected boolean isParentReachable()
    {
      return CHECKER.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
      return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
      return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
      // A null parents falls back to the activity_000_classes string array, which is what a screen
      // sees when the test gives no names.
      return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
      // The first test expects -1 for both colours, the values the base reports when no swatch is
      // read.
      calls.add("swatch " + backgroundColor + "," + textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
      return "Test";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
      return "Test";
    }
  }

  private static TestScreen start(String[] parents, boolean toolbar)
  {
    ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class);
    // Both fields are set on the instance before setup() runs onCreate, so the hooks see them
    // during creation; setting them after setup would come too late.
    controller.get().parents = parents;
    controller.get().toolbar = toolbar;
    return controller.setup().get();
  }

  private static boolean upShown(TestScreen screen)
  {
    // This is true when the DISPLAY_HOME_AS_UP bit is set in the bar's display options.
    return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
  }

  @Test
  public void createLaysOutThroughTheHookThenReportsNoSwatch()
  {
    TestScreen screen = start(null, true);

    assertEquals(List.of("onCreate with content", "swatch -1,-1"), screen.calls);
    assertTrue(screen.getSupportActionBar().isShowing());
    assertFalse(start(null, false).getSupportActionBar().isShowing());
  }

  @Test
  public void upIsShownOnlyWhenAParentNamesADeclaredActivity()
  {
    AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
    TestScreen orphan = start(null, true);
    assertFalse(checker.isReachable(orphan, "material"));
    assertFalse(upShown(orphan));
    // A list that names only an undeclared class counts as unreachable, just like the default
    // list.
    assertFalse(upShown(start(new String[] { "com.example.Missing" }, true)));

    // One declared class anywhere in the list is enough, even after an undeclared name.
    TestScreen child = start(new String[] { "com.example.Missing", "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.Audio303327" }, true);
    assertTrue(checker.isReachable(child, "material"));
    assertTrue(upShown(child));
  }

  @Test
  public void homeFinishesAndOtherItemsGoToTheActivity()
  {
    TestScreen screen = start(null, true);

    // An item the base does not handle returns false and leaves the screen open; home is consumed
    // and finishes the screen.
    assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
    assertFalse(screen.isFinishing());
    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertTrue(screen.isFinishing());
  }
}
