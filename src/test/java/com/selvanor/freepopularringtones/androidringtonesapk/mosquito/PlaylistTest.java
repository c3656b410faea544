/*
 * Exercises Playlist, AudioItem and Playlist.PlaylistExpander directly, without a screen or the
 * player service, with Robolectric supplying the Android Parcel and resources. A helper builds a
 * playlist whose items are ASSET tracks titled by their own uri. Each test then sets fields such
 * as shuffleMode and shuffleOrder by hand to reach the case it checks. The tests share no state,
 * so they may run in any order.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's own rules: index, play order, comparisons, and what the expander builds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * Each uri serves as both title and uri, with a null description, and no current index is set,
   * so the result is in the new-playlist state.
   */
  private static Playlist playlist(String id, String... uris)
  {
    Playlist p = new Playlist();
    p.id = id;
    for (String uri : uris)
    {
      p.items.add(new AudioItem(uri, uri, null, AudioItem.Source.ASSET));
    }
    return p;
  }

  @Test
  public void indexIsMinusOneWhenNewAndOutOfRangeGivesNull()
  {
    // Two items make 0 and 1 the only valid indices. The lookups below return null outside that
    // range and never move the cursor, which is still -1 at the end.
    Playlist p = playlist("a/1", "x.wav", "y.wav");
    assertEquals(-1, p.getCurrentIndex());
    assertNull(p.getCurrentItem());
    assertFalse(p.isValidIndex(-1));
    assertNull(p.getItem(-1));
    assertNull(p.getItem(2));
    assertNull(p.getUri(2));
    assertEquals("y.wav", p.getUri(1));
    assertEquals(1, p.indexOfUri("y.wav"));
    assertEquals(-1, p.indexOfUri("z.wav"));
    assertFalse(p.isCurrentIndex(1));
    assertEquals(-1, p.getCurrentIndex());
  }

  @Test
  public void previousAndAdvanceWrapInPlayOrder()
  {
    // In sequential order the cursor wraps: advancing from the last index 2 of three gives 0, and
    // going back from 0 gives 2.
    Playlist p = playlist("a/1", "x", "y", "z");
    p.setCurrentIndex(2);
    p.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    assertEquals(2, p.getCurrentIndex());

    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Play order 2, 0, 1 traced: from -1, advance lands on the first entry, item 2, then on item
    // 0. Two steps back reach item 2 and then wrap to the last entry, item 1. Advancing from there
    // wraps to item 2.
    p.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
    p.setCurrentIndex(-1);
    p.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(2, p.getCurrentIndex());
    p.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    p.previous();
    assertEquals(1, p.getCurrentIndex());
    p.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals(2, p.getCurrentIndex());
  }

  @Test
  public void shuffleKeepsItemsAndPermutesThePlayOrder()
  {
    // Thirty items leave a 1 in 30! chance that a random order is the identity, so the inequality
    // check below does not fail by chance in practice. Sorting the order back to 0..29 proves it
    // is a permutation, while the item list itself stays untouched.
    Playlist p = playlist("a/1");
    List<Integer> all = new ArrayList<Integer>();
    for (int i = 0; i < 30; i++)
    {
      p.items.add(new AudioItem("t" + i, "u" + i, null, AudioItem.Source.ASSET));
      all.add(i);
    }
    List<AudioItem> before = new ArrayList<AudioItem>(p.items);
    p.shuffle();
    assertEquals(before, p.items);
    List<Integer> order = new ArrayList<Integer>(p.shuffleOrder);
    assertFalse(all.equals(order));
    Collections.sort(order);
    assertEquals(all, order);
  }

  @Test
  public void comparisonsFollowIdTracksIndexAndPlayOrder()
  {
    // isSamePlaylist looks only at the id, since other has different tracks. matches also needs
    // the same tracks and current index. hasSameTracks ignores the id but counts the play order:
    // copy, with id b/2, matches p only once it has p's shuffle mode and order.
    Playlist p = playlist("a/1", "x", "y");
    Playlist other = playlist("a/1", "y");
    assertFalse(p.isSamePlaylist(null));
    assertTrue(p.isSamePlaylist(other));
    assertFalse(p.isSamePlaylist(playlist("a/2", "x", "y")));

    assertFalse(p.matches(null));
    assertFalse(p.matches(other));
    Playlist same = playlist("a/1", "x", "y");
    assertTrue(p.matches(same));
    same.setCurrentIndex(1);
    assertFalse(p.matches(same));
    assertFalse(p.matches(playlist("a/2", "x", "y")));

    assertTrue(p.hasSameTracks(p));
    assertFalse(p.hasSameTracks(other));
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.shuffleOrder = new ArrayList<Integer>(Arrays.asList(1, 0));
    Playlist copy = playlist("b/2", "x", "y");
    assertFalse(p.hasSameTracks(copy));
    copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    copy.shuffleOrder = new ArrayList<Integer>(Arrays.asList(1, 0));
    assertTrue(p.hasSameTracks(copy));
  }

  @Test
  public void audioItemSurvivesAParcel()
  {
    AudioItem item = new AudioItem("Title", "http://host/a.mp3", "Desc", AudioItem.Source.LIVE_STREAM);
    item.artist = "Artist";
    item.album = "Album";
    item.year = "1999";
    // The parcel is rewound to 0 before reading because writing leaves the position at its end,
    // and it is recycled only after the item has been read back.
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    assertEquals(Arrays.asList("Title", "http://host/a.mp3", "Desc", "Artist", "Album", "1999"),
        Arrays.asList(back.title, back.uri, back.description, back.artist, back.album, back.year));
    assertSame(AudioItem.Source.LIVE_STREAM, back.source);
  }

  @Test
  public void expanderMapsTypesAndBuildsWithFolderModesAndShuffle()
  {
    // The four types map by position to ASSET, FILE, URL and LIVE_STREAM. The folder is taken from
    // the id before its slash (Audio303332) unless set, as the second expander shows, and build
    // works without expand. The shuffle mode yields a four-entry play order while the index stays
    // -1.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio303332/playlist_1", "Name");
    expander.title = "Title";
    expander.genre = "Genre";
    expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    Playlist p = expander.expand(new String[] {"a.wav", "/sdcard/b.mp3", "http://h/c.mp3", "http://h/live"},
        new String[] {"A", "B", "C", "D"}, new String[] {"da", "db", "dc", "dd"},
        new String[] {"asset", "file", "url", "stream"}).build();

    assertEquals(Arrays.asList(AudioItem.Source.ASSET, AudioItem.Source.FILE, AudioItem.Source.URL,
        AudioItem.Source.LIVE_STREAM), Arrays.asList(p.getItem(0).source, p.getItem(1).source, p.getItem(2).source,
        p.getItem(3).source));
    assertEquals(Arrays.asList("C", "http://h/c.mp3", "dc"),
        Arrays.asList(p.getItem(2).title, p.getItem(2).uri, p.getItem(2).description));
    assertEquals(Arrays.asList("Audio303332/playlist_1", "Name", "Title", "Genre", "Audio303332"),
        Arrays.asList(p.id, p.name, p.title, p.genre, p.folder));
    assertSame(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
    assertEquals(-1, p.getCurrentIndex());
    assertEquals(4, p.shuffleOrder.size());

    Playlist.PlaylistExpander given = new Playlist.PlaylistExpander("Audio303332/playlist_1", null);
    given.folder = "sounds";
    assertEquals("sounds", given.build().folder);
    assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio303327_track_types,
        R.array.Audio303327_track_files));
  }
}
