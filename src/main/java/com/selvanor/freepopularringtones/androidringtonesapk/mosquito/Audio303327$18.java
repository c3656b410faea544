package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class Audio303327$18
  implements Runnable
{
  final Audio303327 this$0;
  final AudioItem val$item;

  Audio303327$18(Audio303327 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description, with the other track fields blank.
    this$0.removeDialog(3);
    this$0.infoTask = null; this$0.pendingInfoItem = null;
    // These fields are set after the dialog is prepared.
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
