package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that a bundled asset can be read as media. Readable gives DownloadResult.empty() (the
 * screens then show the playlist item's own fields); unreadable gives null.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
  public AssetInfoTask(TrackInfoTask.Listener l)
  {
    super(l);
  }

  @Override
  protected DownloadResult doInBackground(AssetFileDescriptor... params)
  {
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
