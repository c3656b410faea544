/*
 * Passes a finished track-info download to the owner's showTrackInfo, along with the item it was
 * made for.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

final class TrackInfoDownloadCallback implements TrackInfoTask.Listener {

  private final AudioItem item;
  private final Audio303331 owner;

  TrackInfoDownloadCallback(final Audio303331 audio, final
  AudioItem item) {

    owner = audio;

    this.item = item;

  }

  @Override
  public final void onTrackInfo(DownloadResult result) {

    owner.showTrackInfo(item, result);

  }

  public final void onError(String html, int connectionStatus) {

    // Only statuses -3 and -1 store the HTML in lastBadHtml. Any other status is ignored.
    switch(connectionStatus) {

      case -3:

        //fall through

      case -1:

        owner.lastBadHtml = html;

        break;

    }

  }

}
