/*
 * Fills the activity's track-info fields for one AudioItem from the item alone and opens dialog 2.
 */
package com.prisalix;

final class Audio548994ShowInfoRunnable implements Runnable {
    final Audio548994 activity;
    final AudioItem item;

    Audio548994ShowInfoRunnable(Audio548994 audio548994, AudioItem audioItem) {
        this.activity = audio548994;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the no-info case in Audio548994TrackInfoCallback, so both routes give the dialog the
        // same state.
        this.activity.removeDialog(3);
        // clearTrackInfoTask and clearTrackInfoItem both run before any field is written, whereas
        // the callback clears the item only after setting showingTrackInfo.
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
