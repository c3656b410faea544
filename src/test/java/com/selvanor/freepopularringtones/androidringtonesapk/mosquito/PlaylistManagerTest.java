/*
 * Runs the playlist managers' jobs directly with onHandleIntent and checks the broadcasts, stored
 * status, files and static current playlist each job leaves. A local HTTP server on the loopback
 * address serves a good feed, a malformed one, a 404 and one that blocks until released.
 * Subclasses swap the manager's resource arrays for a feed entry, or hold file reads until the
 * test lets them go. Blocking jobs run on a worker thread while the test thread sends CANCEL or
 * destroys the service, and latches fix the order: request made, cancel sent, then release. sent()
 * reads the broadcasts, then clears them.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist managers' jobs, started with the intents the screens send. The managers are near
 * copies: the shared jobs run through 27 (expand), 28 (podcast feeds, cancel), 29 (destroy during a
 * load), 31 (loads that fail) and 32 (save and load); 30 is covered where it differs (it copies the
 * seed's folder).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.";
  private static final String EXTRA = P + "PlaylistManager.extra.";
  /**
   * %1$s is replaced with the server's base address, so both enclosures point back to the same
   * server.
   */
  private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
      + "<item><title>Episode 1</title><description>First</description><enclosure url=\"%1$s/e1.mp3\"/></item>"
      + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"%1$s/e2.mp3\"/></item>"
      + "</channel></rss>";

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private String base;
  /**
   * requested is counted down when the slow feed is asked for, and release lets its reply go.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  private final CountDownLatch release = new CountDownLatch(1);

  /** Manager 28 whose files and types arrays hold a podcast feed, as a screen's resources would. */
  public static class FeedManager extends Audio303328_PlaylistManager
  {
    /**
     * Static because Robolectric, not the test, creates the service instance; each test sets it
     * before building the manager.
     */
    static String feedUrl;

    @Override
    public Resources getResources()
    {
      Resources res = super.getResources();
      return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
      {
        @Override
        public String[] getStringArray(int id)
        {
          // Only the files and types arrays are replaced, with one asset and one podcast entry;
          // titles, descriptions and other ids come from the real resources.
          if (id == R.array.Audio303328_track_files)
          {
            return new String[] {"tone_17khz.wav", feedUrl};
          }
          return id == R.array.Audio303328_track_types ? new String[] {"asset", "podcast"} : super.getStringArray(id);
        }
      };
    }
  }

  /** Manager 29 whose file reads wait for the test, so a load can be caught while it runs. */
  public static class SlowManager extends Audio303329_PlaylistManager
  {
    static CountDownLatch opened;
    static CountDownLatch proceed;

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException
    {
      // Signals that the read has started, then blocks until the test allows it, so a destroy can
      // land while the load is inside its read.
      opened.countDown();
      await(proceed);
      return super.openFileInput(name);
    }
  }

  @Before
  public void startServer() throws IOException
  {
    // Port 0 lets the system pick a free port; base is then built from the address actually bound.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    server.createContext("/feed.xml", exchange -> reply(exchange, 200, String.format(FEED, base)));
    server.createContext("/bad.xml", exchange -> reply(exchange, 200, "<rss><channel><item>"));
    server.createContext("/missing.xml", exchange -> reply(exchange, 404, "gone"));
    server.createContext("/slow.xml", exchange ->
    {
      requested.countDown();
      await(release);
      reply(exchange, 200, String.format(FEED, base));
    });
    server.start();
  }

  @After
  public void stopServer()
  {
    // Releases a handler that may still be blocked, so stop(0) does not leave it waiting.
    release.countDown();
    server.stop(0);
  }

  private static void reply(HttpExchange exchange, int code, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // The length is sent first, so the client reads exactly this body; closing the stream finishes
    // the exchange.
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private static void await(CountDownLatch latch)
  {
    try
    {
      // A ten-second limit turns a missed signal into a failure instead of a hung test.
      assertTrue(latch.await(10, TimeUnit.SECONDS));
    }
    catch (InterruptedException e)
    {
      // Interruption becomes an AssertionError, an unchecked error, so this helper needs no throws
      // clause in the subclass override or in the server handlers.
      throw new AssertionError(e);
    }
  }

  private static Intent action(String nn, String action)
  {
    // For example, ("28", "CANCEL") gives P + "Audio303328.PlaylistManager.action.CANCEL".
    return new Intent(P + "Audio3033" + nn + ".PlaylistManager.action." + action);
  }

  /** The EXPAND intent a screen sends, after it has built its seed playlist. */
  private static Intent expand(String nn, int files, int titles, int descriptions, int types)
  {
    return action(nn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
        .putExtra(EXTRA + "FILENAME", "Audio3033" + nn + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private static Intent feedExpand()
  {
    return expand("28", R.array.Audio303328_track_files, R.array.Audio303328_track_titles,
        R.array.Audio303328_track_descriptions, R.array.Audio303328_track_types);
  }

  private static Intent load(String nn, long maxAge)
  {
    return action(nn, "LOAD").putExtra(EXTRA + "FILENAME", "Audio3033" + nn + "_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /** The seed a screen hands over before EXPAND: id, title and modes, no items. */
  private static Playlist seed(String nn)
  {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
    expander.playlistId = "Audio3033" + nn + "/playlist_786223_504518_3033" + nn;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.ownerClassName = "Audio3033" + nn;
    expander.title = "Seed title";
    // AUTOMATIC expand mode with an id, owner and title but no items, so any items in the result
    // came from the expansion.
    return expander.build();
  }

  /** Broadcasts sent so far, as "ACTION STATUS", and forgets them. */
  private List<String> sent()
  {
    // Idles first so broadcasts posted to the main looper have been sent; each entry is the last
    // part of the action plus the STATUS extra, e.g. "ERROR ERROR_EXPANDING".
    shadowOf(Looper.getMainLooper()).idle();
    List<String> names = new ArrayList<String>();
    for (Intent intent : shadowOf(app).getBroadcastIntents())
    {
      String action = intent.getAction();
      String status = intent.getStringExtra(EXTRA + "STATUS");
      names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
    }
    shadowOf(app).clearBroadcastIntents();
    return names;
  }

  private String storedStatus(String nn)
  {
    // Each manager stores its status in its own preferences, named from P and its number, under
    // the key STATUS.
    return app.getSharedPreferences(P + "Audio3033" + nn + ".PlaylistManager", 0).getString("STATUS", null);
  }

  private static void join(Thread worker) throws InterruptedException
  {
    // Waits up to ten seconds; a worker still alive after that fails the test instead of leaking
    // into the next one.
    worker.join(10000);
    assertTrue(!worker.isAlive());
  }

  @Test
  public void expandFromResourcesBroadcastsAndSaves()
  {
    Playlist seed = seed("27");
    // A folder that manager 27 replaces with its own, Audio303327; manager 30 keeps it below.
    seed.folder = "elsewhere";
    Audio303327_PlaylistManager.setCurrentPlaylist(seed);
    Robolectric.buildService(Audio303327_PlaylistManager.class).create().get().onHandleIntent(expand("27",
        R.array.Audio303327_track_files, R.array.Audio303327_track_titles, R.array.Audio303327_track_descriptions,
        R.array.Audio303327_track_types));

    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
    assertEquals("SAVED", storedStatus("27"));
    assertTrue(new File(app.getFilesDir(), "Audio303327_playlist.json").isFile());
    Playlist p = Audio303327_PlaylistManager.getCurrentPlaylist();
    assertEquals(seed.id, p.id);
    assertEquals("Seed title", p.title);
    assertEquals("Audio303327", p.folder);
    assertEquals(3, p.size());
    assertEquals(Arrays.asList("Mosquito Buzz", "mosquito_buzz.wav", "A single mosquito circling the room"),
        Arrays.asList(p.getItem(0).title, p.getItem(0).uri, p.getItem(0).description));
    assertSame(AudioItem.Source.ASSET, p.getItem(2).source);
    // A new expansion selects no track: the index is -1.
    assertEquals(-1, p.getCurrentIndex());

    // Manager 30 is the one that keeps the seed's folder.
    Playlist seed30 = seed("30");
    seed30.folder = "elsewhere";
    Audio303330_PlaylistManager.setCurrentPlaylist(seed30);
    Robolectric.buildService(Audio303330_PlaylistManager.class).create().get().onHandleIntent(expand("30",
        R.array.Audio303330_track_files, R.array.Audio303330_track_titles, R.array.Audio303330_track_descriptions,
        R.array.Audio303330_track_types));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
    assertEquals("elsewhere", Audio303330_PlaylistManager.getCurrentPlaylist().folder);
  }

  @Test
  public void podcastEntryExpandsIntoItsEnclosures()
  {
    FeedManager.feedUrl = base + "/feed.xml";
    Audio303328_PlaylistManager.setCurrentPlaylist(seed("28"));
    FeedManager manager = Robolectric.buildService(FeedManager.class).create().get();
    // The types array holds a podcast entry, so the playlist counts as expandable.
    assertTrue(Playlist.isExpandable(manager, R.array.Audio303328_track_types, R.array.Audio303328_track_files));

    manager.onHandleIntent(feedExpand());

    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
    Playlist p = Audio303328_PlaylistManager.getCurrentPlaylist();
    // The seed's title also becomes the expanded list's name.
    assertEquals("Seed title", p.name);
    assertEquals(3, p.size());
    assertEquals("tone_17khz.wav", p.getUri(0));
    assertEquals(Arrays.asList("Episode 2", base + "/e2.mp3", "Second"),
        Arrays.asList(p.getItem(2).title, p.getItem(2).uri, p.getItem(2).description));
    // The asset keeps index 0, and the feed's two enclosures follow in feed order at 1 and 2 as
    // URL items.
    assertSame(AudioItem.Source.URL, p.getItem(1).source);
    assertEquals("Episode 1", p.getItem(1).title);
  }

  @Test
  public void unreadableFeedEndsInErrorExpanding()
  {
    for (String feed : new String[] {"/missing.xml", "/bad.xml"})
    {
      FeedManager.feedUrl = base + feed;
      Playlist seed = seed("28");
      Audio303328_PlaylistManager.setCurrentPlaylist(seed);
      Robolectric.buildService(FeedManager.class).create().get().onHandleIntent(feedExpand());

      // Read before sent() clears them; the error carries the seed's playlist id.
      List<Intent> errors = shadowOf(app).getBroadcastIntents();
      assertEquals(seed.id, errors.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
      assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), sent());
      assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio303328_PlaylistManager.getStatus(app));
      // A failed expansion leaves the seed in place as the current playlist.
      assertSame(seed, Audio303328_PlaylistManager.getCurrentPlaylist());
    }
  }

  @Test
  public void cancelStopsARunningExpansion() throws InterruptedException
  {
    FeedManager.feedUrl = base + "/slow.xml";
    Playlist seed = seed("28");
    Audio303328_PlaylistManager.setCurrentPlaylist(seed);
    ServiceController<FeedManager> controller = Robolectric.buildService(FeedManager.class).create();
    Thread worker = new Thread(() -> controller.get().onHandleIntent(feedExpand()));
    worker.start();
    // Waiting here makes sure the feed request is in flight before the cancel is sent.
    await(requested);

    // CANCEL goes through onStartCommand on the test thread while the worker is still waiting for
    // the reply.
    controller.get().onStartCommand(action("28", "CANCEL"), 0, 2);
    release.countDown();
    join(worker);

    assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent());
    assertSame(seed, Audio303328_PlaylistManager.getCurrentPlaylist());
    // The same manager, once cancelled, reports its next load as cancelled too.
    controller.get().onHandleIntent(load("28", 0L));
    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), sent());

    // A cancel that comes before a queued expand has started is reported once, as cancelled.
    Audio303327_PlaylistManager.setCurrentPlaylist(seed);
    Audio303327_PlaylistManager early = Robolectric.buildService(Audio303327_PlaylistManager.class).create().get();
    // The cancel arrives before the expand starts; the expand then reports one cancellation and
    // stores that status.
    early.onStartCommand(action("27", "CANCEL"), 0, 1);
    early.onHandleIntent(expand("27", R.array.Audio303327_track_files, R.array.Audio303327_track_titles,
        R.array.Audio303327_track_descriptions, R.array.Audio303327_track_types));
    assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio303327_PlaylistManager.getStatus(app));
  }

  @Test
  public void destroyingTheManagerStopsARunningLoad() throws Exception
  {
    Playlist saved = seed("29");
    // A saved file must exist so that the load gets as far as opening it.
    new Playlist.PlaylistLoader(saved).save(app, "Audio303329_playlist.json");
    SlowManager.opened = new CountDownLatch(1);
    SlowManager.proceed = new CountDownLatch(1);
    Audio303329_PlaylistManager.setCurrentPlaylist(null);
    ServiceController<SlowManager> controller = Robolectric.buildService(SlowManager.class).create();
    Thread worker = new Thread(() -> controller.get().onHandleIntent(load("29", 0L)));
    worker.start();
    await(SlowManager.opened);

    // Destroys the service while the worker is blocked in openFileInput, then lets the read go on.
    controller.destroy();
    SlowManager.proceed.countDown();
    join(worker);

    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), sent());
    // The cancelled load leaves the current playlist as it was, still null.
    assertNull(Audio303329_PlaylistManager.getCurrentPlaylist());
  }

  @Test
  public void saveThenLoadKeepsThePlaylist()
  {
    Playlist p = seed("32");
    p.name = "Name";
    p.author = "Author";
    p.created = "2020";
    p.folder = "sounds";
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    AudioItem stream = new AudioItem("Live", "http://h/live", "On air", AudioItem.Source.LIVE_STREAM);
    stream.artist = "Artist";
    stream.album = "Album";
    stream.year = "2001";
    p.items.add(new AudioItem("Asset", "a.wav", null, AudioItem.Source.ASSET));
    p.items.add(stream);
    p.items.add(new AudioItem("File", "/sdcard/f.mp3", "local", AudioItem.Source.FILE));
    // Shuffles before the index is set, so the shuffle order and the selected index are both part
    // of what is saved.
    p.shuffle();
    p.setCurrentIndex(1);
    Audio303332_PlaylistManager.setCurrentPlaylist(p);
    Audio303332_PlaylistManager manager = Robolectric.buildService(Audio303332_PlaylistManager.class).create().get();

    manager.onHandleIntent(action("32", "SAVE").putExtra(EXTRA + "FILENAME", "Audio303332_playlist.json"));
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent());
    Audio303332_PlaylistManager.setCurrentPlaylist(null);
    manager.onHandleIntent(load("32", 86400000L));

    assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
    // Loading a file within its age limit stores FRESH.
    assertEquals("FRESH", storedStatus("32"));
    Playlist back = Audio303332_PlaylistManager.getCurrentPlaylist();
    assertTrue(back.matches(p));
    assertTrue(back.hasSameTracks(p));
    assertEquals(Arrays.asList(p.id, "Name", "Seed title", "Author", "2020", "sounds"),
        Arrays.asList(back.id, back.name, back.title, back.author, back.created, back.folder));
    assertSame(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
    assertSame(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
    AudioItem item = back.getItem(1);
    assertEquals(Arrays.asList("Live", "http://h/live", "On air", "Artist", "Album", "2001"),
        Arrays.asList(item.title, item.uri, item.description, item.artist, item.album, item.year));
    assertSame(AudioItem.Source.LIVE_STREAM, item.source);
    // A null description comes back null, not empty.
    assertNull(back.getItem(0).description);
    assertSame(AudioItem.Source.FILE, back.getItem(2).source);
  }

  @Test
  public void missingStaleOrCorruptFileIsNotLoaded() throws Exception
  {
    // Manager 31 is set and read through setPlaylist and getPlaylist.
    Audio303331_PlaylistManager.setPlaylist(null);
    Audio303331_PlaylistManager manager = Robolectric.buildService(Audio303331_PlaylistManager.class).create().get();
    manager.onHandleIntent(load("31", 86400000L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), sent());

    new Playlist.PlaylistLoader(seed("31")).save(app, "Audio303331_playlist.json");
    Thread.sleep(20);
    // The 20 ms sleep makes the file older than the 10 ms limit, so it is reported STALE and not
    // loaded.
    manager.onHandleIntent(load("31", 10L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), sent());
    assertEquals(PlaylistStatus.STALE, Audio303331_PlaylistManager.getStatus(app));

    // Mode 0 overwrites the saved file with JSON that is cut off partway.
    try (OutputStream out = app.openFileOutput("Audio303331_playlist.json", 0))
    {
      out.write("{\"id\": ".getBytes(StandardCharsets.UTF_8));
    }
    // Max age 0 does not mark the just-written file stale, so the read is attempted and fails on
    // the broken JSON.
    manager.onHandleIntent(load("31", 0L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio303331_PlaylistManager.getStatus(app));
    // After a failed load no playlist is set.
    assertNull(Audio303331_PlaylistManager.getPlaylist());
  }
}
