/*
 * Fills the owner's track info fields and shows dialog 2 after removing dialog 3 and clearing the
 * owner's pending task and item. Title and description always come from item, while artist, album
 * and year come from trackInfo. A null trackInfo leaves those three empty, and the shoutcast field
 * is always cleared.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/* package */ final class TrackInfoCallback
        {
    final Audio303330 owner;
    final AudioItem item;

    TrackInfoCallback(Audio303330 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onTrackInfo(final AudioItem trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The progress dialog is removed before showingTrackInfo is set and dialog 2 is
        // shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
