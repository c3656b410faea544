/*
 * Takes the track info that a lookup found for one playlist item, copies it with the item's own
 * title and description into the screen's track-info fields, then closes dialog 3 and opens dialog
 * 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303327TrackInfoCallback
{
  final Audio303327 outer;
  final AudioItem item;

  Audio303327TrackInfoCallback(Audio303327 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  public final void onTrackInfoResult(AudioItem trackInfo)
  {
    outer.removeDialog(3);
    outer.infoTask = null; outer.pendingInfoItem = null;
    outer.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with artist, album and year blank.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
