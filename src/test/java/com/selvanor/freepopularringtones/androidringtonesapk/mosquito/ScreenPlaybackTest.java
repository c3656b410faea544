/*
 * Drives each of the six playlist screens through a ScreenHost and checks playback against the
 * screen's own titles and files arrays, read from resources by screen name. Steps that touch the
 * app go through click or idle, which advance the main looper and then settle. As a result, the
 * services started and broadcasts sent by a step have run before the asserts. The player's media
 * lasts 3000 ms, as set by ScreenHost, unless a test replaces the provider. The blink checks
 * sample the time label every 500 ms.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Playback on the six playlist screens, run as a user runs it: the list and its first track on
 * opening, a row tap, the player buttons and Stop, a seek-bar drag, and how the screen follows
 * the player's broadcasts and a recreate.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest
{
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens()
  {
    // Each run gets the simple name first, for the {0} label, and the class second. The
    // constructor keeps only the class.
    List<Object[]> screens = new ArrayList<Object[]>();
    for (Class<?> screen : Arrays.asList(Audio303327.class, Audio303328.class, Audio303329.class,
        Audio303330.class, Audio303331.class, Audio303332.class))
    {
      screens.add(new Object[] {screen.getSimpleName(), screen});
    }
    return screens;
  }

  private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.";
  /**
   * Expected results of visibilities(): a steady label is only ever VISIBLE, while a blinking one
   * shows both states within two seconds.
   */
  private static final Set<Integer> STEADY = new HashSet<Integer>(Arrays.asList(View.VISIBLE));
  private static final Set<Integer> BLINKING = new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE));

  private final Class<? extends Activity> screen;
  private ScreenHost host;

  public ScreenPlaybackTest(String name, Class<? extends Activity> screen)
  {
    this.screen = screen;
  }

  @Test
  public void openingListsTheTracksAndPlaysTheFirstOnlyOnAFreshStart()
  {
    host = new ScreenHost(screen);
    // A fresh start lists every title and plays file 0 on a playlist whose id is the screen's
    // simple name followed by a slash.
    assertEquals(Arrays.asList(array("titles")), rowTitles());
    assertEquals(AudioService.State.Playing, host.player.getState());
    assertEquals(array("files")[0], playingUri());
    assertTrue(host.player.getPlaylist().id.startsWith(screen.getSimpleName() + "/"));
    assertEquals(array("titles")[0], text(R.id.track_title));

    // On the second track, a recreate (a rotation) keeps it playing instead of starting over.
    click(R.id.next);
    host.controller.recreate();
    host.settle();
    assertEquals(array("files")[1], playingUri());
    assertEquals(AudioService.State.Playing, host.player.getState());
    assertEquals(Arrays.asList(array("titles")), rowTitles());
    // After the recreate the pause button shows and Stop is in the menu, while Refresh is absent
    // for the bundled list.
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    Menu menu = shadowOf(host.screen()).getOptionsMenu();
    assertNotNull(menu.findItem(R.id.stop));
    assertNull(menu.findItem(R.id.refresh));

    // A fresh launch while the track plays leaves it playing.
    Robolectric.buildActivity(screen).setup();
    host.settle();
    assertEquals(array("files")[1], playingUri());
    assertEquals(AudioService.State.Playing, host.player.getState());
  }

  @Test
  public void tappingARowPlaysItsTrack()
  {
    host = new ScreenHost(screen);
    row(1).performClick();
    host.settle();
    assertEquals(array("files")[1], playingUri());
    assertEquals(AudioService.State.Playing, host.player.getState());
    assertEquals(View.GONE, view(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    assertEquals(array("titles")[1], host.player.getNowPlayingText());
    assertEquals(host.player.getNowPlayingText(), text(R.id.track_title));
    SeekBar bar = (SeekBar) view(R.id.seekbar);
    // ScreenHost gives every track 3000 ms, so the bar's maximum is 3000 and the total reads 0:03.
    assertEquals(3000, bar.getMax());
    assertEquals("0:03", text(R.id.time_total));

    idle(1000);
    // After 1000 ms the bar has moved at least that far but not past the player's position, and
    // the label reads 0:01.
    assertTrue(bar.getProgress() >= 1000 && bar.getProgress() <= host.player.getCurrentPosition());
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void playerButtonsAndStopDriveThePlayer()
  {
    host = new ScreenHost(screen);
    idle(1000);
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, host.player.getState());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    assertEquals(View.GONE, view(R.id.pause).getVisibility());

    click(R.id.play);
    assertEquals(AudioService.State.Playing, host.player.getState());
    assertEquals(array("files")[0], playingUri());
    // Play resumes the paused track: the same file, at a position of at least the 1000 ms played
    // before the pause.
    assertTrue(host.player.getCurrentPosition() >= 1000);
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

    click(R.id.next);
    assertEquals(array("files")[1], playingUri());
    assertEquals(array("titles")[1], text(R.id.track_title));
    click(R.id.prev);
    assertEquals(array("files")[0], playingUri());

    idle(1000);
    // Stop, chosen from the options menu, resets the bar to 0, the time to 0:00 and the title to
    // the no_track text.
    assertTrue(shadowOf(host.screen()).clickMenuItem(R.id.stop));
    host.settle();
    assertEquals(AudioService.State.Stopped, host.player.getState());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    assertEquals(View.GONE, view(R.id.pause).getVisibility());
    assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void draggingTheSeekBarSeeksThePlayer()
  {
    host = new ScreenHost(screen);
    SeekBar bar = (SeekBar) view(R.id.seekbar);
    // Half of 3000 ms is about 1500 ms. The 1000 to 2000 window allows for padding and pixel
    // rounding of the touch point, and the bar and label must then agree with the player.
    drag(bar, 0.5f);
    host.settle();
    int position = host.player.getCurrentPosition();
    assertTrue(position > 1000 && position < 2000);
    assertEquals(position, bar.getProgress());
    assertEquals(TimeFormat.format(position), text(R.id.time_current));
  }

  @Test
  public void anotherScreensListOnThePlayerIsLeftAlone()
  {
    host = new ScreenHost(screen);
    click(R.id.pause);
    host.controller.pause().stop();
    // Whichever of the first two screens this run is not becomes the other screen.
    Class<? extends Activity> other = screen == Audio303327.class ? Audio303328.class : Audio303327.class;
    // Opening the other screen hands its own list to the player, replacing this screen's paused
    // one.
    ActivityController<? extends Activity> otherScreen = Robolectric.buildActivity(other).setup();
    host.settle();
    Playlist otherList = host.player.getPlaylist();
    assertTrue(otherList.id.startsWith(other.getSimpleName() + "/"));
    otherScreen.pause().stop();
    host.controller.restart().resume();
    host.settle();

    // The bar of this screen does not seek the other list, whose broadcasts leave the title alone.
    String shown = text(R.id.track_title);
    SeekBar bar = (SeekBar) view(R.id.seekbar);
    assertFalse(bar.isEnabled());
    drag(bar, 0.5f);
    // 3500 ms is past the other list's 3000 ms track, so the player moves on to its index 1 and is
    // under 1000 ms into it. The drag on the disabled bar sought nothing.
    idle(3500);
    assertEquals(1, otherList.getCurrentIndex());
    assertTrue(host.player.getCurrentPosition() < 1000);
    assertEquals(shown, text(R.id.track_title));

    // Next only moves this list's cursor; Play then takes the player over from there.
    click(R.id.next);
    // Next does not touch the player, which still holds the other list. Play then loads this list
    // from index 1 and enables the bar.
    assertSame(otherList, host.player.getPlaylist());
    click(R.id.play);
    assertTrue(host.player.getPlaylist().id.startsWith(screen.getSimpleName() + "/"));
    assertEquals(array("files")[1], playingUri());
    assertEquals(array("titles")[1], text(R.id.track_title));
    assertTrue(bar.isEnabled());
  }

  @Test
  public void stoppingReleasesABindingThatLostItsConnection()
  {
    host = new ScreenHost(screen);
    // Calling onServiceDisconnected by hand mimics a lost service connection, and stopping must
    // still unbind that connection.
    ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
    connection.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
    host.controller.pause().stop();
    assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));

    // Started again, the screen binds anew and drives the player.
    host.controller.restart().resume();
    host.settle();
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, host.player.getState());
  }

  @Test
  public void followsThePlayersBroadcastsAndKeepsItsPlaceAcrossARecreate()
  {
    // A small configuration, set before the host builds the screen, makes the list taller than its
    // view so it can scroll past its first row.
    RuntimeEnvironment.setQualifiers("w320dp-h360dp");
    host = new ScreenHost(screen);
    TextView time = (TextView) view(R.id.time_current);
    assertEquals(STEADY, visibilities(time));
    click(R.id.pause);
    assertEquals(BLINKING, visibilities(time));

    // Scrolled down and recreated (a rotation) while paused: the list keeps its place, the title
    // stays and the time still blinks.
    RecyclerView list = (RecyclerView) view(R.id.recycler);
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    // idle(0) runs the pending layout so the scroll takes effect before the first fully visible
    // row is read.
    idle(0);
    int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    assertTrue(first > 0);
    host.controller.recreate();
    host.settle();
    list = (RecyclerView) view(R.id.recycler);
    assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    assertEquals(array("titles")[0], text(R.id.track_title));
    time = (TextView) view(R.id.time_current);
    assertEquals(BLINKING, visibilities(time));

    // Playing again, or stopping, ends the blink with the time shown.
    hide(time);
    // The hide above caught the label invisible first, so STEADY afterwards proves Play turned it
    // back on rather than a lucky sample.
    click(R.id.play);
    assertEquals(STEADY, visibilities(time));
    click(R.id.pause);
    hide(time);
    shadowOf(host.screen()).clickMenuItem(R.id.stop);
    host.settle();
    assertEquals(STEADY, visibilities(time));

    // A player error ends the track and shows its message.
    ShadowMediaPlayer.setMediaInfoProvider(source ->
    {
      // The replaced provider schedules error 1 with extra 0 at 500 ms into a source. The next
      // Play therefore ends within the 1000 ms idle, and the title shows those two codes.
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
      info.scheduleErrorAtOffset(500, 1, 0);
      return info;
    });
    click(R.id.play);
    idle(1000);
    assertEquals(AudioService.State.Stopped, host.player.getState());
    assertEquals("MediaPlayer error 1/0", text(R.id.track_title));
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
  }

  /**
   * The bundled lists are not expandable, so no screen asks its manager on opening. The manager's
   * load, sent as an expandable screen sends it, shows the manager's part: with no file the screen
   * has the list expanded and saved, and with the fresh file it takes the loaded list; each time
   * the paused track stays where it was.
   */
  @Test
  public void aListFromThePlaylistManagerIsTakenOverWithoutLosingTheTrack() throws ClassNotFoundException
  {
    host = new ScreenHost(screen);
    click(R.id.next);
    click(R.id.pause);
    Playlist shown = host.player.getPlaylist();
    String name = screen.getSimpleName();
    // LOAD is sent as an expandable screen would send it, to the manager class named after the
    // screen. It carries the file name and a maximum age of 86400000 ms, which is one day.
    Intent load = new Intent(P + name + ".PlaylistManager.action.LOAD", null, host.app,
        Class.forName(P + name + "_PlaylistManager"))
        .putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json")
        .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    // Round one finds no file, so the list is expanded and saved. Round two finds the file under a
    // day old and loads it. Each round must yield a new Playlist object that keeps index 1 and the
    // paused, blinking state.
    for (int round = 0; round < 2; round++)
    {
      host.screen().startService(load);
      host.settle();
      assertTrue(host.app.getFileStreamPath(name + "_playlist.json").exists());
      assertNotSame(shown, host.player.getPlaylist());
      shown = host.player.getPlaylist();
      assertEquals(1, shown.getCurrentIndex());
      assertEquals(AudioService.State.Paused, host.player.getState());
      assertEquals(Arrays.asList(array("titles")), rowTitles());
      assertEquals(BLINKING, visibilities(view(R.id.time_current)));
    }
    click(R.id.play);
    assertEquals(array("files")[1], playingUri());
    assertEquals(AudioService.State.Playing, host.player.getState());
  }

  /** Idles until a blink has hidden the label. */
  private void hide(View label)
  {
    // At most two 500 ms ticks; the assert fails if the label never went invisible.
    for (int i = 0; i < 2 && label.getVisibility() == View.VISIBLE; i++)
    {
      idle(500);
    }
    assertEquals(View.INVISIBLE, label.getVisibility());
  }

  /** The visibilities the label shows over two seconds, sampled at each blink tick. */
  private Set<Integer> visibilities(View label)
  {
    Set<Integer> seen = new HashSet<Integer>();
    // Four 500 ms ticks, two seconds in all, collect every state the label passes through.
    for (int i = 0; i < 4; i++)
    {
      idle(500);
      seen.add(label.getVisibility());
    }
    return seen;
  }

  /** A finger put on the bar at the fraction of its track and lifted there. */
  private static void drag(SeekBar bar, float fraction)
  {
    // The touch point lies inside the padded track: for 0.5, x is the left padding plus half the
    // content width, vertically centred, and all three events share one time.
    int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
    float x = bar.getPaddingLeft() + width * fraction;
    float y = bar.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
    {
      bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
  }

  private String[] array(String kind)
  {
    // Looks up the array named <screen>_track_<kind>, for instance Audio303327_track_titles.
    return host.app.getResources().getStringArray(host.app.getResources()
        .getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", host.app.getPackageName()));
  }

  private List<String> rowTitles()
  {
    RecyclerView list = (RecyclerView) view(R.id.recycler);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++)
    {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  private View row(int position)
  {
    // Finds the row by adapter position, which stays correct after a scroll. It is null if that
    // row is not laid out.
    return ((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(position);
  }

  private String playingUri()
  {
    AudioItem item = host.player.getCurrentItem();
    // null when the player holds no current item.
    return item != null ? item.uri : null;
  }

  private View view(int id)
  {
    return host.screen().findViewById(id);
  }

  private String text(int id)
  {
    return ((TextView) view(id)).getText().toString();
  }

  private void click(int id)
  {
    // Settling after the click lets the services and broadcasts it triggered run before the caller
    // asserts.
    view(id).performClick();
    host.settle();
  }

  private void idle(long millis)
  {
    // idleFor moves the looper clock on by the given time, running the callbacks due in that span,
    // before settle delivers anything they started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.settle();
  }
}
