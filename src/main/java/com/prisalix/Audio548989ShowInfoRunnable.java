/*
 * Opens dialog 2 for one AudioItem using only its title and description: dialog 3 is removed, the
 * activity's track-info task and item are cleared, and artist, album, year and shoutcast are
 * blanked.
 */
package com.prisalix;

final class Audio548989ShowInfoRunnable implements Runnable {
    final Audio548989 outer;
    final AudioItem item;

    Audio548989ShowInfoRunnable(Audio548989 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
