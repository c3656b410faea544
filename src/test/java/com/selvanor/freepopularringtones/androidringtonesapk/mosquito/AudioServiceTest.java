/*
 * Drives AudioService under Robolectric the way the screens do: it binds the service, hands it a
 * playlist, sends play, pause, stop, next and previous as start intents, then checks player state,
 * the list's index and the broadcasts the service sent. A create listener records each shadow
 * media player the service makes, and every data source reports a 3000 ms track. A registered
 * receiver collects broadcasts until broadcasts() reads and clears them, so each check sees only
 * what came after the previous read. Commands take effect only once the main looper is idled, and
 * timed events such as a track ending, slow preparation or a scheduled error are reached by
 * advancing the looper clock.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, extra and broadcast name the service uses; each full name is
     * built by appending to it.
     */
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.mosquito.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts received with the filter the screens register. */
    private final List<Intent> received = new ArrayList<>();
    /** Media players the service created, in order. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before each command so every startCommand call gets a new start id, as repeated
     * startService calls would.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every data source reports a 3000 ms duration and prepares at once, so a started track
        // ends after 3000 ms of looper time; playToTheEnd waits 3100 ms for this reason.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(3000, 0));
        // Keeps the shadows in creation order, so lastPlayer is the player made most recently and
        // players.size counts how many the service created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Reduces each file descriptor to a key built from its offset, so a data source made by
        // asset() for the same asset compares equal to the one the service set on its player.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // STATE_CHANGED plus the four actions added below; the default category is added because a
        // broadcast carrying it matches only a filter that lists it, and broadcasts() requires
        // every intent to carry it.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Bound as the screens bind it.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        // bind() returns the controller, not the binder, so onBind is called directly; the binder
        // holds the service in serviceRef, and the check below confirms it is the same instance
        // the controller drives.
        IBinder binder = controller.get().onBind(start);
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        assertSame(controller.get(), service);
    }

    /**
     * Every list built here has the same id; each uri becomes one item titled "Title " plus the
     * uri, with an empty description and the one source given.
     */
    private static Playlist playlist(String folder, AudioItem.Source source, String... uris) {
        Playlist playlist = new Playlist();
        playlist.id = "Audio303327/test";
        playlist.folder = folder;
        for (String uri : uris) {
            playlist.items.add(new AudioItem("Title " + uri, uri, "", source));
        }
        return playlist;
    }

    private static Playlist mosquitoes() {
        // Three assets in folder Audio303327: index 0 buzz, 1 close and 2 swarm, which the tests
        // refer to by index.
        return playlist("Audio303327", AudioItem.Source.ASSET, "mosquito_buzz.wav", "mosquito_close.wav", "mosquito_swarm.wav");
    }

    /** Hands the list over as the screens do. */
    private void give(Playlist playlist) {
        service.setPlaylist(playlist);
        // Start index 0 and autoplay off; bindingOrHandingOverAListNeverPlays checks that with
        // these settings no player is created.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    /** Sends a command as the screens do with startService, and lets the main looper run. */
    private void command(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A null index leaves TRACK_INDEX out of the intent, which is not the same as -1: the Play
        // tests pass -1 to mean that no row is selected.
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex.intValue());
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs whatever the command posted to the main looper, so checks made right after
        // command() see its effect.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws if the service has made no player yet.
        return players.get(players.size() - 1);
    }

    /** Short names of the broadcasts received since the last call, with their main extra. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the prefix, so each entry starts with the bare action, e.g. "STATE_CHANGED
            // Playing"; TRACK_CHANGED stays bare.
            String name = intent.getAction().substring((P + "broadcast.").length());
            // Every broadcast must carry the default category and be limited to the app's own
            // package.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            assertEquals(app.getPackageName(), intent.getPackage());
            if (name.equals("STATE_CHANGED")) {
                assertEquals(0, intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
                name += " " + intent.getStringExtra(P + "extra.STATE");
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                // Empty now-playing text leaves a trailing space, giving "NOW_PLAYING_TEXT_CHANGED
                // " after a stop.
                name += " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            } else if (name.equals("POSITION_CHANGED")) {
                name += " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            } else if (name.equals("ERROR")) {
                // Only the presence of a message is checked, so any error reads as "ERROR true".
                name += " " + (intent.getStringExtra(P + "extra.ERROR_MESSAGE") != null);
            }
            names.add(name);
        }
        // Clearing here makes the next call return only broadcasts sent after this one.
        received.clear();
        return names;
    }

    private DataSource asset(String path) throws IOException {
        // Opens the asset so the expected data source can be compared with the player's; throws
        // IOException if no such asset exists.
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void bindingOrHandingOverAListNeverPlays() {
        Playlist list = mosquitoes();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        give(list);
        // Idles the looper to show that nothing was posted either, not only that nothing ran at
        // once.
        idle();
        assertSame(list, service.getPlaylist());
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(players.isEmpty());
        assertTrue(broadcasts().isEmpty());
        assertNull(service.getCurrentItem());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        // The list brings its repeat mode, which the screens keep in preferences.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void playStartsTheChosenAssetAndTellsTheScreens() throws IOException {
        Playlist list = mosquitoes();
        give(list);
        command(service.getPlayAction(), 1);
        // The folder and the uri are joined with "/" into the asset path that the player opens.
        assertEquals(asset("Audio303327/mosquito_close.wav"), lastPlayer().getDataSource());
        assertTrue(lastPlayer().isReallyPlaying());
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        // The service writes its state into the list itself, so code that only holds the list can
        // see whether its track is playing.
        assertEquals(AudioService.State.Playing, list.playerState);
        assertEquals("Title mosquito_close.wav", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        // Order matters: the track and its text are announced before Preparing, and Playing comes
        // last.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Title mosquito_close.wav",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts());
    }

    @Test
    public void eachSourceReachesThePlayerByItsKind() throws IOException {
        // An empty folder is the asset root: the uri alone is the asset path.
        give(playlist("", AudioItem.Source.ASSET, "Audio303328/tone_15khz.wav"));
        command(service.getPlayAction(), 0);
        assertEquals(asset("Audio303328/tone_15khz.wav"), lastPlayer().getDataSource());
        assertTrue(service.isPlaying());

        // A FILE item ignores the folder: the player gets the uri path unchanged.
        give(playlist("Audio303327", AudioItem.Source.FILE, "/sdcard/Ringtones/buzz.wav"));
        command(service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource("/sdcard/Ringtones/buzz.wav"), lastPlayer().getDataSource());
        assertTrue(service.isPlaying());

        // A stream is prepared asynchronously and has no duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaInfo info = new MediaInfo(3000, 0);
            // A 500 ms preparation delay keeps the stream in Preparing until the looper is
            // advanced past it, 600 ms below.
            info.setPreparationDelay(500);
            return info;
        });
        give(playlist("Audio303327", AudioItem.Source.LIVE_STREAM, "https://stream.invalid/live"));
        command(service.getPlayAction(), 0);
        assertEquals(DataSource.toDataSource("https://stream.invalid/live"), lastPlayer().getDataSource());
        assertEquals(AudioService.State.Preparing, service.getState());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        // Each play of a newly handed list makes a new player, so the three sources used three
        // players.
        assertEquals(3, players.size());
    }

    @Test
    public void pauseResumeSeekStopAndPlayAgain() {
        Playlist list = mosquitoes();
        give(list);
        command(service.getPlayAction(), 2);
        ShadowMediaPlayer player = lastPlayer();
        command(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertFalse(player.isReallyPlaying());
        // Seeks while paused; the broadcasts() call below discards whatever that produced, so the
        // resume check sees only what resuming sends.
        service.seekTo(1500);
        idle();
        assertEquals(1500, service.getCurrentPosition());
        broadcasts();
        // The Play button with nothing selected resumes the paused track where it was.
        command(service.getPlayAction(), -1);
        // -1 with a paused track resumes the same player instead of making a new one, and keeps
        // the 1500 ms position.
        assertSame(player, lastPlayer());
        assertTrue(player.isReallyPlaying());
        assertEquals(1500, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts());
        service.seekTo(200);
        idle();
        // A seek while playing is announced with the new position.
        assertEquals(Arrays.asList("POSITION_CHANGED 200"), broadcasts());

        command(service.getStopAction(), null);
        assertTrue(service.isStopped());
        // Stop ends the player, keeps the list but clears the current item, then announces Stopped
        // and empty text in that order.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertSame(list, service.getPlaylist());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), broadcasts());

        // After a stop, Play without an index plays the list's current index, or 0 without one.
        command(service.getPlayAction(), -1);
        // The list's index stayed at 2 through the stop, so Play with -1 returns to item 2.
        assertSame(list.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        list.setCurrentIndex(-1);
        command(service.getStopAction(), null);
        command(service.getPlayAction(), -1);
        // With the index cleared to -1, the same stop and Play fall back to item 0.
        assertSame(list.getItem(0), service.getCurrentItem());
    }

    @Test
    public void previousAndNextFollowThePlayOrder() {
        Playlist list = mosquitoes();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Play order is item 2, then 0, then 1.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        give(list);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), null);
        // Next from item 0 follows the play order to item 1, not to list position 1 by chance: 0
        // is followed by 1 in [2, 0, 1].
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        command(service.getPreviousAction(), null);
        command(service.getPreviousAction(), null);
        // Two steps back from item 1 in [2, 0, 1] go to 0 and then 2, and the list's own index
        // follows.
        assertSame(list.getItem(2), service.getCurrentItem());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** Plays the item at index with the given mode and lets the 3 s track end. */
    private void playToTheEnd(Playlist.RepeatMode mode, int index) {
        service.setRepeatMode(mode);
        command(service.getPlayAction(), index);
        // 3100 ms is just past the 3000 ms that every track lasts, so exactly one track end is
        // reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist list = mosquitoes();
        give(list);
        playToTheEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertTrue(lastPlayer().isReallyPlaying());
        // ONE_TRACK restarts the same item, so the position is back near the start.
        assertTrue(service.getCurrentPosition() < 1000);

        playToTheEnd(Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps from the last item, 2, to item 0.
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        playToTheEnd(Playlist.RepeatMode.OFF, 1);
        assertSame(list.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // With OFF, the end of the last item stops the service, and the list keeps index 2.
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());

        // In shuffle the last is the last of the play order, not of the list.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playToTheEnd(Playlist.RepeatMode.OFF, 2);
        // Item 2 is first in the order [2, 0, 1], so OFF moves on to item 0 and keeps playing;
        // only item 1 would end playback.
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotPlaySendsAnErrorAndStops() {
        // A missing asset.
        give(playlist("Audio303327", AudioItem.Source.ASSET, "missing.wav"));
        command(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        List<String> sent = broadcasts();
        // The start broadcasts before the error vary, so only the last one is checked.
        assertEquals("ERROR true", sent.get(sent.size() - 1));

        // A file the player refuses.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.wav"), new IOException("bad file"));
        give(playlist("Audio303327", AudioItem.Source.FILE, "/sdcard/bad.wav"));
        command(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        sent = broadcasts();
        assertEquals("ERROR true", sent.get(sent.size() - 1));

        // A player error while playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaInfo info = new MediaInfo(3000, 0);
            // An error is scheduled 1000 ms into playback, so the 1100 ms advance below reaches it
            // while the track is playing.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        give(mosquitoes());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        broadcasts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // A player error clears the track and announces Stopped and empty text before the error
        // itself.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR true"), broadcasts());
    }
}
