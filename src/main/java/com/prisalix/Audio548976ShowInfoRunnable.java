/*
 * Shows dialog 2 on Audio548976 from an item alone: dialog 3 is removed, the task and item are
 * cleared, and only the title and description are filled.
 */
package com.prisalix;

final class Audio548976ShowInfoRunnable implements Runnable {
    final Audio548976 activity;
    final AudioItem item;

    Audio548976ShowInfoRunnable(Audio548976 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        // Blank strings overwrite whatever an earlier track left in these fields.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
