/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast as empty strings, then removes dialog 3 and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class ShowTrackInfoRunnable implements Runnable {

  private final AudioItem item;
  private final Audio303331 owner;

  ShowTrackInfoRunnable(final Audio303331 audio, final AudioItem item) {

    owner = audio;
    this.item = item;

  }

  @Override
  public final void run() {

    owner.removeDialog(3);

    // Both lookup references are cleared before the dialog is shown.
    owner.trackInfoTask = null; owner.gettingTrackInfo = null;


    owner.trackInfoTitle = item.title;

    owner.trackInfoArtist = "";

    owner.trackInfoAlbum = "";

    owner.trackInfoYear = "";

    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = item.description;

    // The scroll offset restarts at 0 for each item.
    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;

    owner.showDialog(2);

  }

}
