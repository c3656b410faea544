/*
 * Keeps one CacheItem per source URL in a HashMap. Setters create a missing entry through entry(),
 * while getters answer a missing source with an empty item that is not stored. Only setStatus and
 * setProgressStatus tell the listener. Two serial forms share one field order (count, then for
 * each entry: source, available, state name, path, progress): a Parcel for passing between
 * components and a DataOutputStream file that readFrom reads back. The listener belongs to neither
 * form.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store held in memory, keyed by source URL. It travels between the cache service and
 * its saver and loader as a Parcelable, and is kept in a file as a plain list of entries; the
 * listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
  private CacheListener listener;

  public AudioCacheMap()
  {
  }

  /** The entry of source, created when missing. */
  private CacheItem entry(String source)
  {
    CacheItem item = items.get(source);
    if (item == null)
    {
      item = CacheItem.empty();
      items.put(source, item);
    }
    return item;
  }

  private void notifyStatus(String source, CacheItem.Status status)
  {
    if (listener != null)
    {
      listener.onStatusChanged(source, status);
    }
  }

  @Override
  public CacheItem getItem(String source)
  {
    CacheItem item = items.get(source);
    // The fallback item is not put into the map, so hasItem stays false for that source.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public boolean hasItem(String source)
  {
    // An entry can exist while its file is not available, so hasItem and isCached can differ.
    return items.containsKey(source);
  }

  @Override
  public boolean isCached(String source)
  {
    return getItem(source).available;
  }

  @Override
  public CacheItem.Status getStatus(String source)
  {
    return getItem(source).state;
  }

  @Override
  public void setStatus(String source, CacheItem.Status status)
  {
    entry(source).state = status;
    // The listener is told after the entry changes, so a getStatus call from it sees the new
    // value.
    notifyStatus(source, status);
  }

  @Override
  public void setAvailable(String source, boolean available)
  {
    // Availability, progress and path change silently; the listener only hears of status changes.
    entry(source).available = available;
  }

  @Override
  public void setProgress(String source, int progress)
  {
    entry(source).progress = progress;
  }

  @Override
  public String getPath(String source)
  {
    return getItem(source).path;
  }

  @Override
  public void setPath(String source, String path)
  {
    entry(source).path = path;
  }

  /** The last segment of the source URL, with every character unfit for a file name replaced. */
  @Override
  public String getFileName(String source)
  {
    String name = Uri.parse(source).getLastPathSegment();
    if (name == null || name.length() == 0)
    {
      name = Integer.toHexString(source.hashCode());
    }
    return name.replaceAll("[^A-Za-z0-9._-]", "_").replaceFirst("^\\.", "_");
  }

  @Override
  public String createPath(String source)
  {
    return getCacheDirPath() + "/" + getFileName(source);
  }

  @Override
  public String getCacheDirPath()
  {
    // The root is read from external storage on every call, so the path follows whatever that call
    // returns.
    return Environment.getExternalStorageDirectory() + "/Android/data/"
        + "com.selvanor.freepopularringtones.androidringtonesapk.mosquito/files/audio_cache";
  }

  @Override
  public void setProgressStatus(String source, int progress, CacheItem.Status status)
  {
    // One lookup sets both fields before a single notification.
    CacheItem item = entry(source);
    item.progress = progress;
    item.state = status;
    notifyStatus(source, status);
  }

  @Override
  public void setListener(CacheListener listener)
  {
    this.listener = listener;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // Writes the count first, then each entry in HashMap order; createFromParcel must read the
    // fields in this same order.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet())
    {
      CacheItem item = e.getValue();
      out.writeString(e.getKey());
      out.writeInt(item.available ? 1 : 0);
      // The state is stored by its enum name, so renaming a constant makes older data unreadable.
      out.writeString(item.state.name());
      out.writeString(item.path);
      out.writeInt(item.progress);
    }
  }

  /** Writes the entries in the file format of AudioCacheSaver. */
  void writeTo(DataOutputStream out) throws IOException
  {
    // writeUTF rejects null and strings over 65535 encoded bytes, so each key, state name and path
    // must be non-null and fit. A failure here reaches the saver as an IOException or a
    // NullPointerException.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet())
    {
      CacheItem item = e.getValue();
      out.writeUTF(e.getKey());
      out.writeBoolean(item.available);
      out.writeUTF(item.state.name());
      out.writeUTF(item.path);
      out.writeInt(item.progress);
    }
  }

  /** Reads what writeTo wrote. */
  static AudioCacheMap readFrom(DataInputStream in) throws IOException
  {
    AudioCacheMap map = new AudioCacheMap();
    // A zero or negative count yields an empty map. A file that ends early throws EOFException.
    int size = in.readInt();
    for (int i = 0; i < size; i++)
    {
      CacheItem item = CacheItem.empty();
      String source = in.readUTF();
      item.available = in.readBoolean();
      // An unknown state name throws IllegalArgumentException, which the loader reports as an
      // error.
      item.state = CacheItem.Status.valueOf(in.readUTF());
      item.path = in.readUTF();
      item.progress = in.readInt();
      map.items.put(source, item);
    }
    return map;
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel(Parcel in)
    {
      AudioCacheMap map = new AudioCacheMap();
      int size = in.readInt();
      for (int i = 0; i < size; i++)
      {
        CacheItem item = CacheItem.empty();
        String source = in.readString();
        // Any nonzero int reads as available, which matches the 1 or 0 that was written.
        item.available = in.readInt() != 0;
        item.state = CacheItem.Status.valueOf(in.readString());
        item.path = in.readString();
        item.progress = in.readInt();
        map.items.put(source, item);
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size)
    {
      return new AudioCacheMap[size];
    }
  };
}
