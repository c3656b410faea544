package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a local
 * path, or a web URL, as the source says.
 */
public class AudioItem implements Parcelable
{
  public enum Source
  {
    ASSET, FILE, URL, LIVE_STREAM;

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }
  }

  private static final AudioItem EMPTY = new AudioItem();

  public String title;
  public String uri;
  public String artist;
  public String album;
  public String year;
  public String description;
  public Source source = Source.ASSET;

  public AudioItem()
  {
  }

  public AudioItem(String title, String uri, String description, Source source)
  {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.source = source;
  }

  /** The placeholder for "no current item": it matches nothing. */
  public static AudioItem empty()
  {
    return EMPTY;
  }

  public static boolean areSame(AudioItem a, AudioItem b)
  {
    if (a == null || b == null)
    {
      return a == b;
    }
    return a.matches(b);
  }

  public boolean isAsset()
  {
    return source == Source.ASSET;
  }

  /** A remote file, which can be kept in the cache. */
  public boolean isDownloadable()
  {
    return source == Source.URL;
  }

  /** The uri is a web address worth sharing. */
  public boolean showsUrl()
  {
    return source == Source.URL || source == Source.LIVE_STREAM;
  }

  public boolean matches(AudioItem other)
  {
    return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(title);
    out.writeString(uri);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(description);
    out.writeString(source.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      AudioItem item = new AudioItem(null, null, null, null);
      item.title = in.readString();
      item.uri = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.description = in.readString();
      item.source = Source.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
