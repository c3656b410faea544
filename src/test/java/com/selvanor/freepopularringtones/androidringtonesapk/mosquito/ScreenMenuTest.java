/*
 * Runs each test once per playlist screen, on a fresh ScreenHost that launches the screen bound to
 * a new AudioService and leaves its first track playing. Tests act through what a user touches:
 * indicator taps, the options menu prepared again before every choice, and a row's long-press
 * dialog. They then check the player's modes, the values stored under PLAYLIST_MODE and
 * REPEAT_MODE, the indicators' tint and drawable, toasts, and the ACTION_SEND intent that sharing
 * starts. Stored preferences outlive a ScreenHost within one test, which the relaunch test relies
 * on.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' options menu and indicators, as a user works them: shuffle and repeat (indicator
 * taps and menu choices), share (options menu and a row's context menu), go to current track and
 * refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuTest
{
  /**
   * Package prefix used to build the preference file name, the manager's intent action and its
   * extra key.
   */
  private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.";

  /**
   * The {0} pattern labels each run with its screen class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens()
  {
    return Arrays.asList(new Object[][] {{Audio303327.class}, {Audio303328.class}, {Audio303329.class},
        {Audio303330.class}, {Audio303331.class}, {Audio303332.class}});
  }

  private final Class<? extends Activity> screenClass;
  private ScreenHost host;
  private Activity screen;

  public ScreenMenuTest(Class<? extends Activity> screenClass)
  {
    this.screenClass = screenClass;
  }

  @Before
  public void start()
  {
    // A new host per test gives each test its own player service and screen, so no player state
    // carries over between tests.
    host = new ScreenHost(screenClass);
    screen = host.screen();
  }

  @Test
  public void indicatorTapsToggleShuffleAndCycleRepeat()
  {
    // Shuffle toggles between SHUFFLE and SEQUENTIAL, toasting each time, storing the enum name
    // and tinting the indicator only while on. The second tap restores the starting filter.
    ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    ColorFilter off = shuffle.getColorFilter();
    shuffle.performClick();
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
    assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    assertNotEquals(off, shuffle.getColorFilter());
    shuffle.performClick();
    assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
    assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    assertEquals(off, shuffle.getColorFilter());

    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. ONE_TRACK swaps in the repeat-one
    // drawable, and ALL_TRACKS swaps the plain one back but stays tinted. Only OFF restores the
    // untinted filter.
    ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
    ColorFilter repeatOff = repeat.getColorFilter();
    repeat.performClick();
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
    assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    repeat.performClick();
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    assertNotEquals(repeatOff, repeat.getColorFilter());
    repeat.performClick();
    assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());
    assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    assertEquals(repeatOff, repeat.getColorFilter());
  }

  /** Menu choices change the modes without a toast; shuffle reports "not handled". */
  @Test
  public void optionsMenuSetsModesSilentlyAndChecksTheChosenOne()
  {
    ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
    ColorFilter shuffleOff = shuffle.getColorFilter();
    // The toast count taken here is compared at the end to prove that none of the five choices
    // toasted.
    int toasts = ShadowToast.shownToastCount();

    assertFalse(choose(R.id.shuffle_mode_on));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
    assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
    assertNotEquals(shuffleOff, shuffle.getColorFilter());
    // The menu is reopened so the check mark reflects the prepare pass rather than the click
    // itself.
    assertTrue(openOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

    assertTrue(choose(R.id.repeat_mode_single));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
    assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    assertTrue(openOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());

    assertTrue(choose(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
    assertTrue(openOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

    assertTrue(choose(R.id.repeat_mode_off));
    assertEquals(Playlist.RepeatMode.OFF, host.player.getRepeatMode());
    assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    // OFF shows the plain repeat drawable, the same one ALL_TRACKS shows in the indicator test.
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

    assertFalse(choose(R.id.shuffle_mode_off));
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
    assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    assertEquals(shuffleOff, shuffle.getColorFilter());
    assertEquals(toasts, ShadowToast.shownToastCount());
  }

  /**
   * The stored modes are what a newly launched screen shows, hands to a new player, and toggles
   * from on the next indicator tap.
   */
  @Test
  public void storedModesComeBackOnTheNextLaunch()
  {
    ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    choose(R.id.shuffle_mode_on);
    choose(R.id.repeat_mode_single);
    ColorFilter shuffleOn = shuffle.getColorFilter();
    // The old screen is torn down completely and the new host builds a new AudioService, so the
    // modes checked below can only come from the stored preferences.
    host.controller.pause().stop().destroy();

    host = new ScreenHost(screenClass);
    screen = host.screen();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
    assertEquals(shuffleOn, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    Menu menu = openOptionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

    // Taps continue from the stored modes: shuffle goes off from SHUFFLE, and repeat moves from
    // ONE_TRACK on to ALL_TRACKS.
    screen.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    repeat.performClick();
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
  }

  @Test
  public void shareFromOptionsMenuSendsTheTrackPlaying()
  {
    // The host's launch leaves row 0 playing, so sharing names its title.
    assertTrue(host.player.isPlaying());
    assertTrue(choose(R.id.share));
    assertShared(screen.getString(R.string.listening_to, rowTitle(0)));
  }

  /** A row's context menu shares that row, not the track playing. */
  @Test
  public void shareFromRowContextMenuSendsThatRow()
  {
    chooseFromRowMenu(1, R.string.audio_context_menu_share);
    assertShared(screen.getString(R.string.listening_to, rowTitle(1)));
    // The cursor stays on row 0, so sharing a row does not move the playlist.
    assertEquals(0, host.player.getPlaylist().getCurrentIndex());
  }

  /** With nothing prepared, share describes the list's current track. */
  @Test
  public void shareAfterStopDescribesTheListsCurrentTrack()
  {
    // Row 1 is made current by a tap before Stop, so the shared title tells the list's index apart
    // from the first row that played on launch.
    recycler().getChildAt(1).performClick();
    host.settle();
    assertTrue(host.player.isPlaying());
    assertTrue(choose(R.id.stop));
    host.settle();
    assertFalse(host.player.isPrepared());
    assertTrue(choose(R.id.share));
    assertShared(screen.getString(R.string.listening_to, rowTitle(1)));
  }

  /** goto_current_track always toasts, even while a track plays. */
  @Test
  public void gotoCurrentTrackToasts()
  {
    assertTrue(host.player.isPlaying());
    assertTrue(choose(R.id.goto_current_track));
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  /**
   * The bundled lists are not expandable, so the menu offers no Refresh. Its handler (reached from
   * an expandable list's menu) has the manager expand and save the list, which the screen and the
   * player then adopt with the stored modes while the track keeps playing.
   */
  @Test
  public void refreshIsOfferedOnlyForExpandableListsAndReexpandsTheList()
  {
    // clickMenuItem below calls the screen's item handler directly, which reaches Refresh even
    // though the menu leaves it out. The modes chosen first are checked later to survive the new
    // list.
    assertNull(openOptionsMenu().findItem(R.id.refresh));
    choose(R.id.shuffle_mode_on);
    choose(R.id.repeat_mode_all);
    Playlist before = host.player.getPlaylist();
    String name = screenClass.getSimpleName();

    assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
    // peek leaves the intent queued so that settle below still delivers it. The action and the
    // file name both carry the screen's simple name.
    Intent expand = shadowOf(host.app).peekNextStartedService();
    assertEquals(P + name + ".PlaylistManager.action.EXPAND", expand.getAction());
    assertEquals(name + "_playlist.json", expand.getStringExtra(P + "PlaylistManager.extra.FILENAME"));
    host.settle();

    // The saved file, a new Playlist object of the same size with the stored modes, and the same
    // title still playing together show the list was replaced without a restart.
    assertTrue(host.app.getFileStreamPath(name + "_playlist.json").exists());
    assertNotSame(before, host.player.getPlaylist());
    assertEquals(before.size(), host.player.getPlaylist().size());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
    assertTrue(host.player.isPlaying());
    assertEquals(rowTitle(0), host.player.getNowPlayingText());
  }

  private SharedPreferences prefs()
  {
    // Every screen under test stores its modes in this one private file named after AudioActivity.
    return host.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
  }

  private RecyclerView recycler()
  {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private String rowTitle(int row)
  {
    // row is a child index of the laid-out list. It equals the track position only while the list
    // is scrolled to the top, as it is in these tests.
    return ((TextView) recycler().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
  }

  /** The options menu as the user opens it (prepared again). */
  private Menu openOptionsMenu()
  {
    // Invalidation takes effect through the main looper, so idling lets the menu be prepared again
    // before it is read.
    screen.invalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(screen).getOptionsMenu();
  }

  /** Picks an item of the options menu or of one of its submenus; true when the screen handled it. */
  private boolean choose(int id)
  {
    Menu menu = openOptionsMenu();
    // A missing item fails here with a clear message instead of a false result that would look
    // like an unhandled choice.
    assertNotNull(menu.findItem(id));
    return menu.performIdentifierAction(id, 0);
  }

  /** Long-presses a row and picks the entry with that title from the context menu it shows. */
  private void chooseFromRowMenu(int row, int titleRes)
  {
    // The long-press shows an AlertDialog whose adapter lists the context MenuItems, and entries
    // are matched by their title text.
    assertTrue(recycler().getChildAt(row).performLongClick());
    ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    for (int i = 0; i < menu.getAdapter().getCount(); i++)
    {
      if (screen.getString(titleRes).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString()))
      {
        menu.clickOnItem(i);
        return;
      }
    }
    fail("no context entry " + screen.getString(titleRes));
  }

  private void assertShared(String text)
  {
    // getNextStartedActivity removes the intent it returns, so each share is checked once.
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
  }
}
