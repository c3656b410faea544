/*
 * Fills the outer screen's track-info fields from the item alone and opens dialog 2. Before that
 * it removes dialog 3 and clears the pending task and item, so a later request starts with none
 * set.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303327TrackInfoFallback
  implements Runnable
{
  final Audio303327 outer;
  final AudioItem item;

  Audio303327TrackInfoFallback(Audio303327 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description, with the other track fields blank.
    outer.removeDialog(3);
    outer.infoTask = null; outer.pendingInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Each showing starts scrolled to the top.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
