/*
 * Shows Audio549025's track-info dialog from the item's own title and description, with artist,
 * album, year and Shoutcast blank. Its steps go through static helpers on Audio549025 that take
 * the owner.
 */
package com.prisalix;

final class Audio549025ShowInfoRunnable implements Runnable {
    final Audio549025 owner;
    final AudioItem item;

    Audio549025ShowInfoRunnable(Audio549025 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio549025.clearTrackInfo(owner);
        // Unlike Audio549025TrackInfoCallback, this runs before the fields are set.
        Audio549025.prepareTrackInfo(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The views are updated from the fields just set, so this must follow them.
        Audio549025.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
