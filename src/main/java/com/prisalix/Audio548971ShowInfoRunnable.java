/*
 * Opens dialog 2 on Audio548971 for an item without tags. After removing dialog 3 and clearing the
 * task and item, it sets the item's title and description and blanks the rest.
 */
package com.prisalix;

final class Audio548971ShowInfoRunnable implements Runnable {
    final Audio548971 audio;
    final AudioItem item;

    Audio548971ShowInfoRunnable(final Audio548971 aactivity, final AudioItem aitem) {
        audio = aactivity;
        item = aitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearTrackInfoItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
