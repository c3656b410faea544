package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/**
 * Title and description always come from the item. Artist, album and year come from info, or are
 * blank when info is null.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

  private final AudioItem item;
  private final Audio303331 owner;

  TrackInfoLoadedCallback(final Audio303331 audio, final AudioItem
  item) {

    owner = audio;
    this.item = item;

  }

  @Override
  public final void onTrackInfo(TrackInfo info) {

    // Dialog 3 is removed and track info restarted before dialog 2 is shown.
    owner.removeDialog(3);

    owner.stopTrackInfo();

    owner.trackInfoTitle = item.title;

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

    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = item.description;

    owner.fireOnTrackInfo();

    owner.showingTrackInfo = true;

    owner.startTrackInfo();

    owner.showDialog(2);

  }

}
