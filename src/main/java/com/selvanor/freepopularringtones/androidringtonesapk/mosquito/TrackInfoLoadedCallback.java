/*
 * Works like ShowTrackInfoRunnable, but also fills artist, album and year from a looked-up
 * AudioItem before it removes dialog 3 and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class TrackInfoLoadedCallback {

  private final AudioItem item;
  private final Audio303331 owner;

  TrackInfoLoadedCallback(final Audio303331 audio, final AudioItem
  item) {

    owner = audio;
    this.item = item;

  }

  public final void onTrackInfo(AudioItem info) {

    owner.removeDialog(3);

    owner.trackInfoTask = null; owner.gettingTrackInfo = null;

    owner.trackInfoTitle = item.title;

    // If info is null, artist, album and year are set to empty strings, so this path never leaves
    // them null.
    if(info != null) {

      owner.trackInfoArtist = info.artist;

      owner.trackInfoAlbum = info.album;

      owner.trackInfoYear = info.year;

    }

    else {

      owner.trackInfoArtist = "";

      owner.trackInfoAlbum = "";

      owner.trackInfoYear = "";

    }

    // Title and description always come from the original item, never from info.
    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;


    owner.showDialog(2);

  }

}
