package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Checks that a local file or a remote URL can be read as media. Readable gives
 * DownloadResult.empty() (the screens then show the playlist item's own fields); unreadable gives
 * null.
 */
public class LocalInfoTask extends TrackInfoTask<String>
{
  public LocalInfoTask(TrackInfoTask.Listener l)
  {
    super(l);
  }

  @Override
  protected DownloadResult doInBackground(String... params)
  {
    String source = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      if (source.contains("://"))
      {
        retriever.setDataSource(source, new HashMap<String, String>());
      }
      else
      {
        retriever.setDataSource(source);
      }
      return DownloadResult.empty();
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch (IOException ignored)
      {
      }
    }
  }
}
