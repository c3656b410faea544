/*
 * Drives the track-info entry of a row's context menu on each of six screens and checks what the
 * user ends with: the progress dialog, an info dialog, a toast, or nothing. A local HttpServer on
 * a free loopback port serves a status page at "/7.html", counting every request and holding each
 * reply on a latch. The test thread sets the page text and the latch and the server thread reads
 * them, hence the volatile fields and the atomic counter. Each test picks a row, waits for the
 * info task on AsyncTask's serial executor, then runs the screen's posted work. A custom Activity
 * shadow routes managed dialogs to the platform's own code so they are dismissed and restored
 * across a recreate.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Track info from a row's context menu, on each of the six screens: the progress dialog, then the
 * info dialog; a live stream's server status from its loopback status page; the failure endings;
 * the dialogs across a recreate. The instrumented package names no class: it only gives this class a
 * sandbox of its own, because a shared sandbox keeps the shadows it made for the screens in other
 * test classes, and those would not be PlatformManagedDialogs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenTrackInfoTest.PlatformManagedDialogs.class, instrumentedPackages = "screentrackinfo.sandbox")
public class ScreenTrackInfoTest
{
  /**
   * No trailing dot; loadSavedList adds "." before the screen name and before the extra's name.
   */
  private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito";
  /**
   * The asserted text takes 12 and 9 for current listeners, 40 for peak, 500 for the maximum, 128
   * for bitrate, and the trailing words as the song title.
   */
  private static final String STATUS_PAGE = "<html><body>12,1,40,500,9,128,Buzz, Whine, and Hum</body></html>";
  /** What a test does to forget the list a manager holds in its static field. */
  private static final Map<Class<?>, Consumer<Playlist>> MANAGER_LIST = new HashMap<>();

  /**
   * Audio303331's manager uses setPlaylist for this; the other five use setCurrentPlaylist, and
   * stop passes null to whichever applies.
   */
  static
  {
    MANAGER_LIST.put(Audio303327.class, Audio303327_PlaylistManager::setCurrentPlaylist);
    MANAGER_LIST.put(Audio303328.class, Audio303328_PlaylistManager::setCurrentPlaylist);
    MANAGER_LIST.put(Audio303329.class, Audio303329_PlaylistManager::setCurrentPlaylist);
    MANAGER_LIST.put(Audio303330.class, Audio303330_PlaylistManager::setCurrentPlaylist);
    MANAGER_LIST.put(Audio303331.class, Audio303331_PlaylistManager::setPlaylist);
    MANAGER_LIST.put(Audio303332.class, Audio303332_PlaylistManager::setCurrentPlaylist);
  }

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens()
  {
    return Arrays.asList(new Object[][] {{Audio303327.class}, {Audio303328.class}, {Audio303329.class},
        {Audio303330.class}, {Audio303331.class}, {Audio303332.class}});
  }

  private final Class<? extends Activity> screen;
  private ScreenHost host;
  private HttpServer server;
  private volatile String page = STATUS_PAGE;
  /**
   * A count of zero lets every reply go at once; a test swaps in a count of one to hold replies
   * until it counts down.
   */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  /**
   * Counted on arrival, before any wait on the gate, so held requests count too.
   */
  private final AtomicInteger hits = new AtomicInteger();

  public ScreenTrackInfoTest(Class<? extends Activity> screen)
  {
    this.screen = screen;
  }

  @Before
  public void start() throws Exception
  {
    // Port 0 takes any free port; loadSavedList reads it back for the stream URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange ->
    {
      hits.incrementAndGet();
      try
      {
        // The 20-second limit means a never-released gate still delays the reply only that long;
        // on interrupt the flag is restored and the page is sent anyway.
        gate.await(20, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      // The body length is known, so the reply is sent with a fixed length.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    // An asset's data source is its place in the package, the same for every opening.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    host = new ScreenHost(screen);
  }

  @After
  public void stop()
  {
    // The gate is opened first, so a server thread still waiting can reply before the server
    // stops.
    gate.countDown();
    server.stop(0);
    DataSource.reset();
    // Clears the manager's static list, so the next run does not inherit a list loaded here.
    MANAGER_LIST.get(screen).accept(null);
  }

  @Test
  public void assetInfoShowsProgressThenTitleAndDescription() throws Exception
  {
    Playlist list = host.player.getPlaylist();
    // Row 1 is a bundled asset, so no status request is made.
    ProgressDialog progress = chooseTrackInfo(1);
    assertTrue(progress.isShowing());
    assertEquals(host.app.getString(R.string.getting_track_info), shadowOf(progress).getMessage());

    awaitInfo();
    assertFalse(progress.isShowing());
    Dialog info = infoDialog();
    assertEquals(list.getItem(1).title, text(info, R.id.title_text));
    assertEquals(list.getItem(1).description, text(info, R.id.description_text));
    // An asset's info hides the artist, album and year lines and both stream lines.
    for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.shoutcast_heading})
    {
      assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }
  }

  @Test
  public void streamInfoShowsServerStatusAndTheNextAssetShowsNoStreamLines() throws Exception
  {
    int stream = loadSavedList();
    chooseTrackInfo(stream);
    awaitInfo();
    Dialog info = infoDialog();
    // The screen joins lines with the system separator, so the expected title is "Buzz Radio", a
    // blank line, then the song.
    String nl = System.getProperty("line.separator");
    assertEquals("Buzz Radio" + nl + nl + "Buzz, Whine, and Hum", text(info, R.id.title_text));
    assertEquals(host.app.getString(R.string.metadata_status_online)
        + nl + host.app.getString(R.string.metadata_current_listeners, 12, 9)
        + nl + host.app.getString(R.string.metadata_peak_listeners, 40)
        + nl + host.app.getString(R.string.metadata_max_listeners, 500)
        + nl + host.app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    assertEquals("Live from the swamp", text(info, R.id.description_text));
    ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    assertFalse(info.isShowing());

    // The stream's lines do not stay behind for the next track.
    chooseTrackInfo(0);
    awaitInfo();
    info = infoDialog();
    assertEquals(host.player.getPlaylist().getItem(0).title, text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void infoFailuresEndAsEachScreenSays() throws Exception
  {
    Playlist list = host.player.getPlaylist();
    // The same asset as row 1 is opened, so that with the transform above its key is "asset@" plus
    // its offset, matching whatever descriptor the screen opens.
    AssetFileDescriptor afd = host.app.getAssets().openFd(list.folder + "/" + list.getItem(1).uri);
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(),
        afd.getStartOffset(), afd.getLength()), new IllegalArgumentException("not audio"));
    ProgressDialog progress = chooseTrackInfo(1);
    awaitInfo();
    // Only Audio303329 gives up with a toast; the others still show a dialog titled with the
    // track.
    assertEquals(screen == Audio303329.class
        ? "toast " + host.app.getString(R.string.unable_to_get_file_info_text)
        : "dialog " + list.getItem(1).title, ending(progress, 0));

    int stream = loadSavedList();
    // The toast count is taken first, so ending reports only a toast raised by this pick.
    int toasts = ShadowToast.shownToastCount();
    // The row after the stream is "Gone Buzz", whose file is not bundled.
    progress = chooseTrackInfo(stream + 1);
    awaitInfo();
    Map<Class<?>, String> missing = new HashMap<>();
    missing.put(Audio303327.class, "toast " + host.app.getString(R.string.error_locating_file) + ":\nGone Buzz");
    missing.put(Audio303328.class, "nothing");
    missing.put(Audio303329.class, "toast " + host.app.getString(R.string.unable_to_get_file_info_text));
    missing.put(Audio303330.class, "dialog Gone Buzz");
    missing.put(Audio303331.class, "toast " + host.app.getString(R.string.unable_to_get_track_info));
    missing.put(Audio303332.class, "dialog Gone Buzz");
    assertEquals(missing.get(screen), ending(progress, toasts));
  }

  @Test
  public void trackInfoSurvivesRecreate() throws Exception
  {
    int stream = loadSavedList();
    // A latch of one holds the status reply, so the info task is still running when the screen is
    // recreated.
    gate = new CountDownLatch(1);
    ProgressDialog progress = chooseTrackInfo(stream);
    host.controller.recreate();
    host.settle();
    // The old progress dialog is gone, and a new one was restored on the recreated screen.
    assertFalse(progress.isShowing());
    Dialog restored = ShadowDialog.getLatestDialog();
    assertNotSame(progress, restored);
    assertTrue(restored.isShowing());
    assertEquals(host.app.getString(R.string.getting_track_info), shadowOf((ProgressDialog) restored).getMessage());

    // Releasing the reply lets the task finish and post its result to the recreated screen.
    gate.countDown();
    awaitInfo();
    assertFalse(restored.isShowing());
    Dialog info = infoDialog();
    String title = text(info, R.id.title_text);
    String stationLines = text(info, R.id.shoutcast_text);
    assertTrue(title.startsWith("Buzz Radio"));

    // A second recreate must bring back the info dialog with the same title, status and
    // description.
    host.controller.recreate();
    host.settle();
    assertFalse(info.isShowing());
    Dialog again = infoDialog();
    assertNotSame(info, again);
    assertEquals(title, text(again, R.id.title_text));
    assertEquals(stationLines, text(again, R.id.shoutcast_text));
    assertEquals("Live from the swamp", text(again, R.id.description_text));
  }

  @Test
  public void streamThatAnsweredNothingIsAskedAgainExceptOn27And29() throws Exception
  {
    int stream = loadSavedList();
    // A page with no status line gives no status lines, so the title stays bare.
    page = "<html><body>Not a status line</body></html>";
    for (int i = 0; i < 2; i++)
    {
      chooseTrackInfo(stream);
      awaitInfo();
      Dialog info = infoDialog();
      assertEquals("Buzz Radio", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      info.cancel();
    }
    boolean remembers = screen == Audio303327.class || screen == Audio303329.class;
    // Audio303327 and Audio303329 keep the empty answer and ask once; the other screens ask on
    // each pick.
    assertEquals(remembers ? 1 : 2, hits.get());
  }

  /**
   * The list a manager hands the screen: the bundled tracks as saved earlier together with a live
   * stream (on the loopback server) and a track no longer bundled. Returns the stream's row.
   */
  private int loadSavedList() throws Exception
  {
    Playlist shown = host.player.getPlaylist();
    Playlist saved = new Playlist();
    saved.id = shown.id;
    saved.name = shown.name;
    saved.title = shown.title;
    saved.folder = shown.folder;
    // The saved list copies every shown track, then adds the stream and the missing asset, so the
    // stream sits at shown.size().
    for (int i = 0; i < shown.size(); i++)
    {
      saved.items.add(shown.getItem(i));
    }
    // The stream URL points at the loopback server's chosen port.
    saved.items.add(new AudioItem("Buzz Radio", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3",
        "Live from the swamp", AudioItem.Source.LIVE_STREAM));
    saved.items.add(new AudioItem("Gone Buzz", "gone_buzz.wav", "No longer bundled", AudioItem.Source.ASSET));
    String name = screen.getSimpleName();
    new Playlist.PlaylistLoader(saved).save(host.app, name + "_playlist.json");
    host.app.startService(new Intent(P + "." + name + ".PlaylistManager.action.LOAD", null, host.app,
        Class.forName(screen.getName() + "_PlaylistManager"))
        .putExtra(P + ".PlaylistManager.extra.FILENAME", name + "_playlist.json"));
    host.settle();
    // The recycler shows two more rows than the bundled list: the stream and the missing asset.
    assertEquals(shown.size() + 2, ((RecyclerView) host.screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
    return shown.size();
  }

  /** Long-presses a row and picks "Track info" in its context menu; returns the dialog then shown. */
  private ProgressDialog chooseTrackInfo(int position)
  {
    // The user scrolls the row into view; the next frame lays it out.
    RecyclerView rows = (RecyclerView) host.screen().findViewById(R.id.recycler);
    // The row may be off screen; idling the main looper for a frame lays it out, so
    // findViewByPosition returns its view.
    rows.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    assertTrue(rows.getLayoutManager().findViewByPosition(position).performLongClick());
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    String trackInfo = host.app.getString(R.string.audio_context_menu_track_info);
    int index = 0;
    while (!trackInfo.equals(items.getAdapter().getItem(index).toString()))
    {
      index++;
    }
    // Clicking the menu item starts the info task; the screen then shows its progress dialog as
    // the latest dialog.
    shadowOf(menu).clickOnItem(index);
    return (ProgressDialog) ShadowDialog.getLatestDialog();
  }

  /** Waits for the info task behind the progress dialog, then runs what it posted to the screen. */
  private void awaitInfo() throws Exception
  {
    // A no-op queued on the serial executor finishes only after the tasks queued before it, so
    // waiting on it waits for the info task.
    FutureTask<Void> after = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(after);
    after.get(30, TimeUnit.SECONDS);
    // Runs the task's result handling that was posted to the main looper.
    host.settle();
  }

  private static Dialog infoDialog()
  {
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertNotNull(info.findViewById(R.id.title_text));
    return info;
  }

  /** What the user is left with once the progress dialog is gone: an info dialog, a new toast, or nothing. */
  private static String ending(Dialog progress, int toastsBefore)
  {
    assertFalse(progress.isShowing());
    Dialog latest = ShadowDialog.getLatestDialog();
    // A showing dialog other than the progress dialog is the info dialog; otherwise a new toast or
    // nothing remains.
    if (latest != progress && latest.isShowing())
    {
      return "dialog " + text(latest, R.id.title_text);
    }
    return ShadowToast.shownToastCount() > toastsBefore ? "toast " + ShadowToast.getTextOfLatestToast() : "nothing";
  }

  private static String text(Dialog dialog, int id)
  {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /**
   * The device's managed dialogs. Robolectric's activity keeps its own map of them, whose
   * removeDialog leaves the dialog on screen and which a recreate forgets; the platform's own
   * showDialog/removeDialog dismiss and restore them as a device does.
   */
  @Implements(Activity.class)
  public static class PlatformManagedDialogs extends ShadowActivity
  {
    /**
     * The activity this shadow stands for, passed to the reflector to reach its real methods.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
      // The reflector's @Direct methods call the real Activity code, bypassing this shadow and
      // ShadowActivity's own dialog map.
      return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
      reflector(ManagedDialogs.class, activity).removeDialog(id);
    }
  }

  @ForType(Activity.class)
  interface ManagedDialogs
  {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void removeDialog(int id);
  }
}
