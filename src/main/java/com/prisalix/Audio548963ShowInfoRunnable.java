/*
 * Unlike the callback, clears the screen's task and item before any field is set. It then blanks
 * every field except title and description and requests dialog 2.
 */
package com.prisalix;

// Shows the track info dialog with the item's own title and description only.
//
final class Audio548963ShowInfoRunnable implements Runnable {
    final Audio548963 owner;
    final AudioItem item;

    Audio548963ShowInfoRunnable(Audio548963 act, AudioItem mAudioItem) {
        owner = act;
        item = mAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast text are set to empty strings, not left over from a
        // previous track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
