package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/* package */ final class ShowTrackRunnable implements Runnable {
    final Audio303330 owner;
    final AudioItem item;

    ShowTrackRunnable(Audio303330 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the title and description from item and the other fields cleared.
     * Here the progress dialog is removed before the fields are set.
     */
    @Override public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
