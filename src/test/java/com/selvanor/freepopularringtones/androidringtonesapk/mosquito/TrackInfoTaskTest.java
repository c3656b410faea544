/*
 * Tests the three track-info tasks, each of which delivers one DownloadResult to a Listener on the
 * main looper. A loopback HttpServer on a free port serves /7.html with a status and body held in
 * atomic references, and the fetch task, given a stream url on that port, is expected to request
 * that page. run waits for a task, drains the main looper and checks that exactly one result
 * arrived on the main thread. Readable sources give the shared DownloadResult.empty() instance,
 * unreadable or unreachable ones give null, and a cancelled task delivers nothing.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
  /** What the loopback server answers: status code and page. */
  private final AtomicReference<String> page = new AtomicReference<>();
  /**
   * The handler runs on the server's own thread, hence atomic references; the status stays 200
   * unless a test sets otherwise.
   */
  private final AtomicReference<Integer> status = new AtomicReference<>(200);
  private final AtomicReference<String> userAgent = new AtomicReference<>();
  private final List<DownloadResult> results = new ArrayList<>();
  private final List<Boolean> onMainThread = new ArrayList<>();
  private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
  {
    @Override
    public void onTrackInfo(DownloadResult result)
    {
      results.add(result);
      // Records whether the callback ran on the main looper, which run asserts for each result.
      onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
    }
  };
  private HttpServer server;

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port, which streamUrl reads back; a backlog of 0 uses the
    // system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange ->
    {
      // Stored so a test can assert the request sent a browser-like User-Agent.
      userAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
      byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status.get(), body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void stopServer()
  {
    server.stop(0);
  }

  private String streamUrl()
  {
    // The stream path ";stream.mp3" sits at the root, so the task has to derive /7.html from the
    // host and port.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  /** Runs the task to its end and delivers its result on the main looper, as the app does. */
  private DownloadResult run(AsyncTask<?, Void, DownloadResult> task) throws Exception
  {
    // get only waits for the background work; the listener call is posted to the main looper and
    // runs on idle.
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, results.size());
    assertEquals(true, onMainThread.get(0));
    onMainThread.clear();
    // Removing the result leaves the list empty, so the next run again expects exactly one.
    return results.remove(0);
  }

  @Test
  public void fetchReadsTheStatusPageOnce() throws Exception
  {
    // Fields map in order to current 12, status 1, peak 40, max 500, unique 9 and bitrate 128, and
    // everything after the sixth comma is the title, commas included.
    page.set("<html><head></head><body>12,1,40,500,9,128,Buzz, Whine, and Hum</body></html>");
    DownloadResult result = run(new TrackInfoFetchTask(listener).execute(streamUrl()));
    assertEquals(12, result.currentListeners);
    assertEquals(1, result.serverStatus);
    assertEquals(40, result.peakListeners);
    assertEquals(500, result.maxListeners);
    assertEquals(9, result.uniqueListeners);
    assertEquals(128, result.bitrate);
    assertEquals("Buzz, Whine, and Hum", result.getSongTitle());
    assertTrue(userAgent.get().startsWith("Mozilla/"));
  }

  @Test
  public void fetchGivesEmptyWhenAnsweredWithoutStatusAndNullWhenUnreachable() throws Exception
  {
    page.set("<html><body>Not a status line</body></html>");
    assertSame(DownloadResult.empty(), run(new TrackInfoFetchTask(listener).execute(streamUrl())));
    // A non-numeric third field makes the whole line unusable, giving empty rather than a partial
    // result.
    page.set("<html><body>1,1,x,4,5,6,Title</body></html>");
    assertSame(DownloadResult.empty(), run(new TrackInfoFetchTask(listener).execute(streamUrl())));
    page.set("no page here");
    status.set(404);
    // A 404 answer still counts as reached, so it gives empty and not null.
    assertSame(DownloadResult.empty(), run(new TrackInfoFetchTask(listener).execute(streamUrl())));

    int closedPort;
    // The socket is bound to get a free port and closed at once, so the fetch goes to a port with
    // nothing listening and the result is null.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      closedPort = socket.getLocalPort();
    }
    assertNull(run(new TrackInfoFetchTask(listener).execute("http://127.0.0.1:" + closedPort + "/stream")));
  }

  @Test
  public void assetInfoTellsReadableFromUnreadable() throws Exception
  {
    AssetFileDescriptor readable = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio303327/mosquito_buzz.wav");
    assertSame(DownloadResult.empty(), run(new AssetInfoTask(listener).execute(readable)));

    AssetFileDescriptor unreadable = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio303327/mosquito_close.wav");
    // Registers an exception for exactly this descriptor, offset and length, so the shadow
    // retriever throws when given it and the task reports null.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(),
        unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException("bad"));
    assertNull(run(new AssetInfoTask(listener).execute(unreadable)));
  }

  @Test
  public void localInfoTellsReadableFromUnreadable() throws Exception
  {
    String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.wav").getPath();
    // a.wav is never written; with no registered exception the shadow retriever accepts the path
    // and the result is empty.
    assertSame(DownloadResult.empty(), run(new LocalInfoTask(listener).execute(path)));
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad"));
    assertNull(run(new LocalInfoTask(listener).execute(path)));

    // Port 9 is never contacted, because the registered exception is thrown as soon as the url is
    // set as the data source.
    String url = "http://127.0.0.1:9/b.mp3";
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("bad"));
    assertNull(run(new LocalInfoTask(listener).execute(url)));
  }

  @Test
  public void cancelledTaskCallsNoListener() throws Exception
  {
    page.set("<body>1,1,1,1,1,1,T</body>");
    TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
    task.execute(streamUrl());
    task.get(10, TimeUnit.SECONDS);
    // The background work has already finished, but cancelling before the main looper runs means
    // the posted result goes to the cancellation path and the listener is not called.
    task.cancel(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(results.isEmpty());
  }
}
