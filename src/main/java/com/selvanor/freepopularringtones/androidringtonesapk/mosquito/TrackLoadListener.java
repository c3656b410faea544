/*
 * Forwards TrackInfoTask results for one item to the owner's handleTrackInfo. On an error with
 * reason -3 or -1 it records the failing URL in the owner's lastBadHtml, and it ignores other
 * reasons.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.mosquito;

/* package */ final class TrackLoadListener implements TrackInfoTask.Listener {
    final Audio303330 owner;
    final AudioItem item;

    TrackLoadListener(Audio303330 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The download result is passed straight to owner.handleTrackInfo.
     */
    @Override public final void onTrackInfo(final DownloadResult result) {
        owner.handleTrackInfo(item, result);
    }

    public final void onError(
            final String url, final int reason) {
        switch (reason) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
