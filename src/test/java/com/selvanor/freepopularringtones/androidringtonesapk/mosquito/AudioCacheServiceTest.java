/*
 * Drives AudioCacheService the way the system would, with a local HTTP server as the remote side.
 * Tests reach the service by starting it with cache actions through start, or through its binder
 * with bind. Each worker service it starts (downloader, saver or loader) is taken from the shadow
 * application's queue of started services and run synchronously on the test thread. Results are
 * checked through the service's getters and the recorded broadcasts, read with sent and last. Work
 * that finishes elsewhere is awaited with idleUntil.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache service driven through its downloader, deleter, saver and loader as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * This prefix is shared by the actions, broadcasts and extras the tests build, so names read
     * as P + "AudioCache.action.DOWNLOAD" and so on.
     */
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * This is the body of /tone.wav, and a finished download must hold exactly these UTF-8 bytes.
     */
    private static final String TONE = "RIFF tone bytes";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        // External storage is mounted for every test; the failure test unmounts it later to show
        // that a download is then refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", ex -> reply(ex, 200, "audio/wav", TONE));
        // This is a 200 reply with an HTML content type, so a refusal here can only come from the
        // type check and not from the status.
        server.createContext("/page.wav", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html></html>"));
        // The handler sends 400 chunks of 1 KB with 10 ms pauses, at least 4 s in all, so a cancel
        // has time to arrive mid-download.
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body, so the client gets a fixed-length reply, and close
        // ends the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The service as the screens start it with a cache action. */
    private AudioCacheService start(String action, String uri) {
        // The intent is explicit, naming the service class with the action. AUTOPLAY is always
        // true so a test can check that it comes back on the DOWNLOADED broadcast.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // The service is created once per test, and each later start goes to that same instance.
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        // The intent is delivered through onStartCommand with flags 0 and start id 1, and the live
        // service is returned.
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    /** The service as a client gets it from its binder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // This replaces controller, so later start calls in the same test reach this bound
        // instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent intent = new Intent(app, AudioCacheService.class);
        // onBind returns a ServiceBinder, and its weak reference still resolves because the
        // controller holds the service.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).serviceRef.get();
    }

    private Intent nextStarted(Class<?> serviceClass) {
        // This pops the oldest intent passed to startService; null means nothing more was started,
        // which fails the assert.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started FileDownloader request on this thread, as its worker would. */
    private void runDownloader() {
        Intent intent = nextStarted(FileDownloader.class);
        ServiceController<FileDownloader> worker = Robolectric.buildService(FileDownloader.class, intent).create();
        // onHandleIntent is called directly, so the request has run to its end before the helper
        // goes on.
        worker.get().onHandleIntent(intent);
        worker.destroy();
        // Draining the main looper makes anything the worker posted there run before the test
        // asserts.
        idle();
    }

    private void runSaver() {
        Intent intent = nextStarted(AudioCacheSaver.class);
        ServiceController<AudioCacheSaver> worker = Robolectric.buildService(AudioCacheSaver.class, intent).create();
        worker.get().onHandleIntent(intent);
        worker.destroy();
        idle();
    }

    private void runLoader() {
        Intent intent = nextStarted(AudioCacheLoader.class);
        ServiceController<AudioCacheLoader> worker = Robolectric.buildService(AudioCacheLoader.class, intent).create();
        worker.get().onHandleIntent(intent);
        worker.destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // This polls for up to 10 s, and each turn sleeps 10 ms and drains the main looper so
        // posted results can land.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** The broadcasts sent so far with this action. */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        // This fails when no broadcast with the action was sent, and otherwise returns the most
        // recent one.
        assertFalse("no " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    @Test
    public void downloadFetchesIntoTheCacheDirOnceAndThenReportsItCached() throws IOException {
        String url = base + "/tone.wav";
        AudioCacheService service = start("DOWNLOAD", url);
        // Before the worker runs, the entry is only QUEUED.
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(url));
        runDownloader();

        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));
        File file = new File(service.getPath(url));
        // The cache sits in audio_cache under the app's external files directory, and the file
        // keeps the URL's last segment.
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/files/audio_cache/tone.wav"), file);
        assertArrayEquals(TONE.getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
        Intent downloaded = last(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // A whole download sends exactly one DOWNLOADING broadcast.
        assertEquals(1, sent(P + "AudioCache.broadcast.DOWNLOADING").size());

        // A second request for a cached URL only broadcasts ALREADY_IN_CACHE and starts no
        // downloader.
        start("DOWNLOAD", url);
        assertEquals(url, last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(FROM_URI));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorAndLeaveNoFile() {
        String page = base + "/page.wav";
        String missing = base + "/missing.wav";
        AudioCacheService service = start("DOWNLOAD", page);
        runDownloader();
        start("DOWNLOAD", missing);
        runDownloader();

        for (String url : new String[] {page, missing}) {
            assertEquals(CacheItem.Status.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
        List<Intent> errors = sent(P + "AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        // Errors arrive in request order: the HTML page is refused for its content type, and the
        // unknown path for its 404 reply.
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(sent(P + "AudioCache.broadcast.DOWNLOADED").isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download returns false and starts no worker.
        assertFalse(service.download(base + "/tone.wav", false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String url = base + "/slow.wav";
        AudioCacheService service = start("DOWNLOAD", url);
        Intent request = nextStarted(FileDownloader.class);
        // The worker instance is kept so the cancel request can be delivered to the same object
        // whose onHandleIntent is running.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The download runs on its own thread so the test can cancel it while the body is still
        // streaming.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        idleUntil(() -> service.getStatus(url) == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel intent goes straight to onStartCommand of the running instance, with start id
        // 2.
        downloader.onStartCommand(cancel, 0, 2);
        // The slow body needs at least 4 s, so a worker that ends within 3 s was stopped by the
        // cancel.
        worker.join(3000);
        assertFalse("download still running", worker.isAlive());
        idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getPath(url)).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(service.getPath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsTheFailure() throws Exception {
        AudioCacheService service = bind();
        String tone = base + "/tone.wav";
        String stuck = base + "/stuck.wav";
        // The cache directory must exist before files are made in it, and the entries are set up
        // through the bound service without any download.
        new File(service.getCacheDirPath()).mkdirs();
        for (String url : new String[] {tone, stuck}) {
            service.setPath(url, service.createPath(url));
            service.setAvailable(url, true);
        }
        new FileOutputStream(service.getPath(tone)).close();
        // a directory that is not empty cannot be deleted
        assertTrue(new File(service.getPath(stuck), "inside").mkdirs());

        // The delete is started the way a screen would start it, and its result is awaited with
        // idleUntil rather than a run helper.
        start("DELETE", tone);
        idleUntil(() -> !sent(P + "AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(new File(service.getPath(tone)).exists());
        assertFalse(service.isCached(tone));
        // A deleted entry goes back to READY, not NONE.
        assertEquals(CacheItem.Status.READY, service.getStatus(tone));
        assertEquals(tone, last(P + "AudioCache.broadcast.DELETED").getStringExtra(FROM_URI));

        start("DELETE", stuck);
        idleUntil(() -> !sent(P + "AudioCache.broadcast.ERROR").isEmpty());
        Intent error = last(P + "AudioCache.broadcast.ERROR");
        // The ERROR broadcast names the URL in FILE and the cache path in its message, and the
        // entry stays cached.
        assertEquals(stuck, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(service.getPath(stuck)));
        assertTrue(service.isCached(stuck));
        // The count of DELETED broadcasts is still one, so the failed delete sent none.
        assertEquals(1, sent(P + "AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void queueCacheFileSavesTheIndexAndLoadsTheNamedOne() throws IOException {
        AudioCacheService service = bind();
        String url = base + "/tone.wav";
        // The first call has no earlier index name, so only the loader is started; runLoader's
        // class check would fail if a saver came first.
        service.queueCacheFile("a.dat");
        runLoader();
        assertEquals("a.dat", last(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.hasItem(url));

        service.setProgressStatus(url, 1234, CacheItem.Status.PAUSED);
        service.setPath(url, "/cache/tone.wav");
        service.setAvailable(url, true);
        service.queueCacheFile("b.dat");
        // Queuing b.dat first saves the current index under the previous name, a.dat, and then
        // loads b.dat, which lacks the entry.
        runSaver();
        assertEquals("a.dat", last(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        runLoader();
        assertFalse(service.hasItem(url));

        service.queueCacheFile("a.dat");
        // Going back to a.dat saves the current index to b.dat and restores the entry with its
        // availability, state, path and progress.
        runSaver();
        runLoader();
        CacheItem item = service.getItem(url);
        assertTrue(item.available);
        assertEquals(CacheItem.Status.PAUSED, item.state);
        assertEquals("/cache/tone.wav", item.path);
        assertEquals(1234, item.progress);
        // the loaded index still reports its changes
        service.setStatus(url, CacheItem.Status.QUEUED);
        assertEquals("QUEUED", last(P + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

        // Junk bytes in the app's private files give the loader a file it cannot read as an index.
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write("not an index".getBytes("UTF-8"));
        }
        service.queueCacheFile("bad.dat");
        runSaver();
        runLoader();
        // A failed load reports once through the service's ERROR broadcast and once through the
        // loader's own, and the entry already in memory stays.
        assertEquals(1, sent(P + "AudioCache.broadcast.ERROR").size());
        assertEquals(1, sent(P + "AudioCacheLoader.broadcast.ERROR").size());
        assertTrue(service.hasItem(url));
    }

    @Test
    public void boundStoreKeepsEntriesAndBroadcastsStatusChanges() {
        AudioCacheService service = bind();
        String url = base + "/dir/My%20Tone!.wav?x=1";
        List<CacheItem.Status> heard = new ArrayList<>();
        // The listener records each status it is told of, to compare with the broadcasts.
        service.setListener((source, status) -> heard.add(status));

        assertFalse(service.hasItem(url));
        assertEquals(CacheItem.Status.NONE, service.getItem(url).state);
        service.setStatus(url, CacheItem.Status.PLAYING);
        service.setProgress(url, 500);
        service.setAvailable(url, true);
        assertTrue(service.hasItem(url));
        assertTrue(service.isCached(url));
        assertEquals(500, service.getItem(url).progress);
        Intent change = last(P + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("PLAYING", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(url, change.getStringExtra(P + "extra.FILE"));
        // Only the status change reached the listener; the progress and availability changes did
        // not.
        assertEquals(List.of(CacheItem.Status.PLAYING), heard);

        // createPath keeps the last path segment, drops the query and decodes escapes, so
        // My%20Tone!.wav?x=1 gives My_Tone_.wav, with the space and the ! turned into underscores.
        // An encoded .. comes out as _. and not as ..
        assertEquals(service.getCacheDirPath() + "/My_Tone_.wav", service.createPath(url));
        assertEquals(service.getCacheDirPath() + "/_.", service.createPath(base + "/a/%2E%2E"));
        // createPath only computes a path; nothing is stored for the entry until setPath.
        assertEquals("", service.getPath(url));
        service.setPath(url, service.createPath(url));
        assertEquals(service.getCacheDirPath() + "/My_Tone_.wav", service.getPath(url));
    }
}
