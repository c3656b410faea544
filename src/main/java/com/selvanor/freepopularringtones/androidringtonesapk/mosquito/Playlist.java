package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and a play order. The play order is the list's
 * own order, or a shuffled permutation of its indexes in SHUFFLE mode; items never move.
 */
public class Playlist
{
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum ExpandMode { AUTOMATIC }

  public enum AdvanceReason { MANUAL }

  /** Stable identity, e.g. "Audio303327/playlist_...". */
  public String id;
  public String name;
  public String title;
  public String author;
  public String description;
  public String artwork;
  public String info;
  public String version;
  public String link;
  public String genre;
  public String created;
  /** Asset sub-folder of the tracks; null or empty is the asset root. */
  public String folder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.State playerState = AudioService.State.Stopped;

  final List<AudioItem> items = new ArrayList<AudioItem>();
  /** Indexes of items in shuffled play order. */
  List<Integer> shuffleOrder = new ArrayList<Integer>();
  private int currentIndex = -1;

  /** Comparisons need no preparation: kept for the callers that ask for it. */
  public static void checkConsistency()
  {
  }

  public int size()
  {
    return items.size();
  }

  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = index;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index)
  {
    return index == currentIndex;
  }

  public String getUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int indexOf(AudioItem item)
  {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++)
    {
      if (uri != null && uri.equals(items.get(i).uri))
      {
        return i;
      }
    }
    return -1;
  }

  /** The other playlist is this one (same id), whatever its state. */
  public boolean isSamePlaylist(Playlist other)
  {
    return other != null && id != null && id.equals(other.id);
  }

  /** Same id, same tracks in the same order, and the same current index. */
  public boolean matches(Playlist other)
  {
    return isSamePlaylist(other) && uris().equals(other.uris()) && currentIndex == other.currentIndex;
  }

  /** Same tracks and the same play order. */
  public boolean hasSameTracks(Playlist other)
  {
    return other != null && uris().equals(other.uris()) && playOrder().equals(other.playOrder());
  }

  public void shuffle()
  {
    shuffleOrder = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++)
    {
      shuffleOrder.add(i);
    }
    Collections.shuffle(shuffleOrder);
  }

  public void previous()
  {
    step(-1);
  }

  public void advance(AdvanceReason reason)
  {
    step(1);
  }

  private void step(int direction)
  {
    List<Integer> order = playOrder();
    if (order.isEmpty())
    {
      return;
    }
    int position = order.indexOf(currentIndex);
    if (position < 0)
    {
      position = direction > 0 ? -1 : 0;
    }
    int size = order.size();
    currentIndex = order.get(((position + direction) % size + size) % size);
  }

  private List<Integer> playOrder()
  {
    if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size())
    {
      return shuffleOrder;
    }
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++)
    {
      order.add(i);
    }
    return order;
  }

  private List<String> uris()
  {
    List<String> uris = new ArrayList<String>();
    for (AudioItem item : items)
    {
      uris.add(item.uri);
    }
    return uris;
  }
}
