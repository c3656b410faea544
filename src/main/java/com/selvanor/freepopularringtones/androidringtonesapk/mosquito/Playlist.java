/*
 * Holds a playlist's metadata, its items and a current index, and steps through the items in a
 * play order. That order is either the item order or a stored permutation of indexes. Two nested
 * jobs build instances. PlaylistExpander turns parallel string arrays into items, fetching RSS
 * feeds for "podcast" entries. PlaylistLoader writes a playlist as JSON to app-private storage and
 * reads it back. Both extend Job, whose volatile state lets the main thread cancel work running on
 * a worker thread; the worker's loops test that state between steps, and finish never overwrites
 * CANCELLED.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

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
  /**
   * PlaylistAdapter reads this to tint the current row; it starts as Stopped, which gives no tint.
   */
  public AudioService.State playerState = AudioService.State.Stopped;

  /**
   * Filled by the expander's build and by the loader's fromJson; the list object itself is final
   * and never replaced.
   */
  final List<AudioItem> items = new ArrayList<AudioItem>();
  /** Indexes of items in shuffled play order. */
  List<Integer> shuffleOrder = new ArrayList<Integer>();
  /**
   * -1 means no current track, so getCurrentItem returns null until an index is set.
   */
  private int currentIndex = -1;

  /** True when some entry of the types array is a podcast feed, which only a manager expands. */
  public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes)
  {
    // Only the types array is read, and the first "podcast" entry returns true.
    for (String type : c.getResources().getStringArray(trackTypesRes))
    {
      if ("podcast".equals(type))
      {
        return true;
      }
    }
    return false;
  }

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
    // An index out of range, -1 included, gives null instead of throwing.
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
      // The first match wins; a null uri never matches and gives -1.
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
    // Two playlists whose ids are both null are not the same, because this id must be non-null.
    return other != null && id != null && id.equals(other.id);
  }

  /** Same id, same tracks in the same order, and the same current index. */
  public boolean matches(Playlist other)
  {
    // URIs are compared in item order while shuffle permutations are not, so two copies that
    // differ only in their shuffle still match when their current index is equal.
    return isSamePlaylist(other) && uris().equals(other.uris()) && currentIndex == other.currentIndex;
  }

  /** Same tracks and the same play order. */
  public boolean hasSameTracks(Playlist other)
  {
    // Ids and current indexes are ignored here. Because play order is compared, a shuffled copy
    // whose permutation happens to be 0, 1, 2 equals a sequential one.
    return other != null && uris().equals(other.uris()) && playOrder().equals(other.playOrder());
  }

  public void shuffle()
  {
    // A new permutation replaces the old one; three items might give [2, 0, 1]. Shuffle again
    // after the items change, since playOrder ignores a permutation of the wrong length.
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
    // Moves forward one place in play order, wrapping from the last entry to the first.
    step(1);
  }

  private void step(int direction)
  {
    List<Integer> order = playOrder();
    if (order.isEmpty())
    {
      return;
    }
    // This is -1 when nothing is current or when the current index is missing from the order.
    int position = order.indexOf(currentIndex);
    if (position < 0)
    {
      // With no position, forward lands on the first entry (-1 + 1 = 0) and backward lands on the
      // last entry ((0 - 1 + size) % size = size - 1).
      position = direction > 0 ? -1 : 0;
    }
    int size = order.size();
    // The double modulo keeps the result non-negative. With size 3, position 2 forward gives (3 %
    // 3 + 3) % 3 = 0, and position 0 backward gives (-1 % 3 + 3) % 3 = 2.
    currentIndex = order.get(((position + direction) % size + size) % size);
  }

  List<Integer> playOrder()
  {
    // The stored permutation is used only when its length equals the item count. Otherwise, for
    // example after items were added without a new shuffle, the natural order 0..n-1 is built.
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

  /**
   * The state of a load, save or expansion, which runs on a manager's worker thread while the main
   * thread may cancel it.
   */
  abstract static class Job
  {
    /**
     * volatile, so the worker's loop checks see a cancel written on the main thread.
     */
    public volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

    public boolean isPending()
    {
      return state == PlaylistLoader.LoadState.PENDING;
    }

    public boolean isRunning()
    {
      return state == PlaylistLoader.LoadState.RUNNING;
    }

    public boolean isCancelled()
    {
      return state == PlaylistLoader.LoadState.CANCELLED;
    }

    public boolean hasFailed()
    {
      return state == PlaylistLoader.LoadState.FAILED;
    }

    /** Moves to RUNNING unless cancelled already. */
    synchronized boolean start()
    {
      // A job cancelled before its worker starts does no work: load and save return at once.
      if (isCancelled())
      {
        return false;
      }
      state = PlaylistLoader.LoadState.RUNNING;
      return true;
    }

    /** A cancel from the main thread is kept over the worker's end state. */
    synchronized void finish(PlaylistLoader.LoadState end)
    {
      // A cancel that arrives while the worker runs is not replaced by DONE or FAILED.
      if (!isCancelled())
      {
        state = end;
      }
    }
  }

  /**
   * Builds a playlist from the four track arrays (files, titles, descriptions, types). The screens
   * map bundled tracks at once; a manager expands podcast feeds on its worker thread.
   */
  public static class PlaylistExpander extends Job
  {
    public String playlistId;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String info;
    public String version;
    public String link;
    public String folder;
    public String genre;
    public String created;

    private final String name;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    public PlaylistExpander(Context c)
    {
      this(null, null);
    }

    public PlaylistExpander(String id, String name)
    {
      this.playlistId = id;
      this.name = name;
    }

    public PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
    {
      Resources res = c.getResources();
      return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
          res.getStringArray(typesRes));
    }

    /** Maps each entry to an item; a podcast entry is fetched and becomes one URL item per enclosure. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      state = PlaylistLoader.LoadState.RUNNING;
      try
      {
        for (int i = 0; i < files.length && !isCancelled(); i++)
        {
          // Titles, descriptions and types are read at the same index as files, so each of those
          // arrays must be at least as long as files. A podcast entry adds zero or more items;
          // every other entry adds exactly one.
          if ("podcast".equals(types[i]))
          {
            addFeed(files[i]);
          }
          else
          {
            items.add(new AudioItem(titles[i], files[i], descriptions[i], sourceOf(types[i])));
          }
        }
      }
      catch (IOException | SAXException | ParserConfigurationException e)
      {
        e.printStackTrace();
        // One unreadable feed fails the whole expansion: build then returns null, whatever items
        // were gathered.
        finish(PlaylistLoader.LoadState.FAILED);
        return this;
      }
      finish(PlaylistLoader.LoadState.DONE);
      return this;
    }

    /** The playlist, or null when a feed could not be read. */
    public Playlist build()
    {
      // Only FAILED gives null; a cancelled expansion still builds a playlist from the items
      // gathered before the cancel.
      if (hasFailed())
      {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = playlistId;
      playlist.name = name;
      playlist.title = title;
      playlist.author = author;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.info = info;
      playlist.version = version;
      playlist.link = link;
      playlist.genre = genre;
      playlist.created = created;
      playlist.folder = folder;
      // Without an explicit folder, the part of the id before the first '/' is used, so
      // "Audio303327/playlist_x" gives the folder "Audio303327".
      if ((folder == null || folder.isEmpty()) && playlistId != null && playlistId.indexOf('/') >= 0)
      {
        playlist.folder = playlistId.substring(0, playlistId.indexOf('/'));
      }
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.items.addAll(items);
      // The permutation is made after the items are added, so its length matches the item count.
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
      return playlist;
    }

    public void cancel()
    {
      // The expand and feed loops check this between entries; a fetch already in progress runs to
      // its end.
      state = PlaylistLoader.LoadState.CANCELLED;
    }

    private static AudioItem.Source sourceOf(String type)
    {
      // Any type string other than these three maps to ASSET; "podcast" is handled in expand and
      // never reaches here.
      switch (type)
      {
        case "file":
          return AudioItem.Source.FILE;
        case "url":
          return AudioItem.Source.URL;
        case "stream":
          return AudioItem.Source.LIVE_STREAM;
        default:
          return AudioItem.Source.ASSET;
      }
    }

    private void addFeed(String feedUrl) throws IOException, SAXException, ParserConfigurationException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
      try
      {
        InputStream in = connection.getInputStream();
        // Every <item> element in the document is read, at any depth. An item without an
        // <enclosure> is skipped, and only the url of its first enclosure is used.
        NodeList feedItems = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getElementsByTagName("item");
        for (int i = 0; i < feedItems.getLength() && !isCancelled(); i++)
        {
          Element feedItem = (Element) feedItems.item(i);
          NodeList enclosures = feedItem.getElementsByTagName("enclosure");
          if (enclosures.getLength() > 0)
          {
            String url = ((Element) enclosures.item(0)).getAttribute("url");
            items.add(new AudioItem(text(feedItem, "title"), url, text(feedItem, "description"), AudioItem.Source.URL));
          }
        }
      }
      finally
      {
        connection.disconnect();
      }
    }

    private static String text(Element parent, String tag)
    {
      NodeList nodes = parent.getElementsByTagName(tag);
      // Returns the first matching descendant's text, trimmed, or null when the tag is absent, so
      // a feed item without a title gets a null title.
      return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
  }

  /**
   * Writes a playlist to a JSON file in the app's files folder and reads it back. Synchronous: it
   * runs on a manager's worker thread, and the main thread may set state to CANCELLED.
   */
  public static class PlaylistLoader extends Job
  {
    public enum LoadState { PENDING, RUNNING, FAILED, DONE, CANCELLED }

    /** Epoch ms at which the file was written. */
    public long timestamp;

    private Playlist playlist;

    public PlaylistLoader()
    {
    }

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /** Throws FileNotFoundException when the file is absent; an unreadable content sets FAILED. */
    public void load(Context c, String filename) throws IOException
    {
      // A loader cancelled before it starts returns without reading the file or changing its
      // state.
      if (!start())
      {
        return;
      }
      String text;
      try
      {
        text = readText(c, filename);
      }
      catch (IOException e)
      {
        // Read errors, FileNotFoundException included, mark the job FAILED and are still passed to
        // the caller.
        finish(LoadState.FAILED);
        throw e;
      }
      // A cancel during reading may have cut the text short, so the text is dropped and the state
      // stays CANCELLED.
      if (isCancelled())
      {
        return;
      }
      try
      {
        JSONObject json = new JSONObject(text);
        // The playlist and timestamp change only after all parsing has succeeded, so bad content
        // leaves any earlier playlist in place.
        Playlist read = fromJson(json);
        timestamp = json.getLong("timestamp");
        playlist = read;
        finish(LoadState.DONE);
      }
      catch (JSONException | IllegalArgumentException e)
      {
        // JSONException covers missing or mistyped keys, and IllegalArgumentException covers an
        // enum name that valueOf does not know. Neither is rethrown, so callers must check
        // hasFailed.
        finish(LoadState.FAILED);
      }
    }

    public Playlist toPlaylist(Context c)
    {
      // Returns the playlist given to the constructor or the last one loaded; it is null if there
      // is neither.
      return playlist;
    }

    public void save(Context c, String filename) throws IOException
    {
      if (!start())
      {
        return;
      }
      try
      {
        // The timestamp is taken before writing and is kept even when the write fails.
        timestamp = System.currentTimeMillis();
        byte[] bytes = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE replaces any earlier file of the same name in the app's files folder.
        OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
          out.write(bytes);
        }
        finally
        {
          out.close();
        }
      }
      catch (JSONException | IOException e)
      {
        finish(LoadState.FAILED);
        // A JSONException is wrapped, so callers only ever see an IOException.
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
      finish(LoadState.DONE);
    }

    private String readText(Context c, String filename) throws IOException
    {
      InputStream in = c.openFileInput(filename);
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A cancel stops the copy early, and load then discards the partial text.
        for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer))
        {
          bytes.write(buffer, 0, n);
        }
        // Decoded as UTF-8, the charset that save writes.
        return bytes.toString(StandardCharsets.UTF_8.name());
      }
      finally
      {
        in.close();
      }
    }

    private static JSONObject toJson(Playlist p, long timestamp) throws JSONException
    {
      JSONObject json = new JSONObject();
      // org.json's put removes a key whose value is null, and fromJson's text reads a missing key
      // as null, so null fields survive the round trip.
      json.put("timestamp", timestamp);
      json.put("id", p.id);
      json.put("name", p.name);
      json.put("title", p.title);
      json.put("author", p.author);
      json.put("description", p.description);
      json.put("artwork", p.artwork);
      json.put("info", p.info);
      json.put("version", p.version);
      json.put("link", p.link);
      json.put("genre", p.genre);
      json.put("created", p.created);
      json.put("folder", p.folder);
      json.put("repeatMode", p.repeatMode.name());
      json.put("shuffleMode", p.shuffleMode.name());
      // The current index and the permutation are stored as they are, so a reload resumes the same
      // track in the same order.
      json.put("currentIndex", p.getCurrentIndex());
      json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
      JSONArray items = new JSONArray();
      for (AudioItem item : p.items)
      {
        JSONObject entry = new JSONObject();
        entry.put("title", item.title);
        entry.put("uri", item.uri);
        entry.put("artist", item.artist);
        entry.put("album", item.album);
        entry.put("year", item.year);
        entry.put("description", item.description);
        // The source is stored by its enum name, and fromJson reads it back with valueOf.
        entry.put("source", item.source.name());
        items.put(entry);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
      Playlist p = new Playlist();
      p.id = text(json, "id");
      p.name = text(json, "name");
      p.title = text(json, "title");
      p.author = text(json, "author");
      p.description = text(json, "description");
      p.artwork = text(json, "artwork");
      p.info = text(json, "info");
      p.version = text(json, "version");
      p.link = text(json, "link");
      p.genre = text(json, "genre");
      p.created = text(json, "created");
      p.folder = text(json, "folder");
      // valueOf throws IllegalArgumentException on an unknown name, and load turns that into
      // FAILED.
      p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      p.setCurrentIndex(json.getInt("currentIndex"));
      JSONArray order = json.getJSONArray("shuffleOrder");
      for (int i = 0; i < order.length(); i++)
      {
        p.shuffleOrder.add(order.getInt(i));
      }
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++)
      {
        JSONObject entry = items.getJSONObject(i);
        AudioItem item = new AudioItem(text(entry, "title"), text(entry, "uri"), text(entry, "description"),
            AudioItem.Source.valueOf(entry.getString("source")));
        item.artist = text(entry, "artist");
        item.album = text(entry, "album");
        item.year = text(entry, "year");
        p.items.add(item);
      }
      return p;
    }

    private static String text(JSONObject json, String key)
    {
      // isNull is true for an absent key or a JSON null and gives null; any other value comes back
      // in its string form.
      return json.isNull(key) ? null : json.optString(key);
    }
  }
}
