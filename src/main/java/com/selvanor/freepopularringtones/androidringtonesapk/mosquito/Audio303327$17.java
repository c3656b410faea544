package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303327$17
{
  final Audio303327 this$0;
  final AudioItem val$item;

  Audio303327$17(Audio303327 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  public final void onTrackInfoResult(AudioItem trackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 is filled and shown.
    this$0.removeDialog(3);
    this$0.infoTask = null; this$0.pendingInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    // Without a result, artist, album and year become empty rather than keeping old values.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    // All fields are set before the dialog is prepared and shown.
    this$0.showDialog(2);
  }
}
