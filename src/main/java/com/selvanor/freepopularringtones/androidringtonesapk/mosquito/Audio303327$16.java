package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303327$16
  implements TrackInfoTask.Listener
{
  final Audio303327 this$0;
  final AudioItem val$item;

  Audio303327$16(Audio303327 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(DownloadResult result)
  {
    // The item is the one this listener was created for.
    this$0.showTrackInfo(val$item, result);
  }

  public final void onDownloadFailed(String html, int code)
  {
    switch (code)
    {
    default:
      return;
    // Only codes -3 and -1 keep the returned HTML; other failures are ignored.
    case -3:
    case -1:
    }
    this$0.lastBadHtml = html;
  }
}
