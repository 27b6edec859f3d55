/*
 * Opens dialog 2 for one AudioItem from the item alone: dialog 3 is removed, the activity's
 * track-info task and item are cleared, title and description are copied, and the other four text
 * fields are blanked before resetTrackInfoScroll.
 */
package com.prisalix;

final class Audio549005ShowInfoRunnable implements Runnable {

    Audio549005ShowInfoRunnable(Audio549005 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final Audio549005 owner;
    final AudioItem item;
}
