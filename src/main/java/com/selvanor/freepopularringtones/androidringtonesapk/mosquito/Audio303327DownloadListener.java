/*
 * Forwards track info for one AudioItem to the owning Audio303327. On failure it stores the HTML
 * in lastBadHtml only for codes -1 and -3.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303327DownloadListener
  implements TrackInfoTask.Listener
{
  final Audio303327 outer;
  final AudioItem item;

  Audio303327DownloadListener(Audio303327 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(DownloadResult result)
  {
    outer.showTrackInfo(item, result);
  }

  public final void onDownloadFailed(String html, int code)
  {
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    outer.lastBadHtml = html;
  }
}
