/*
 * Fallback that removes dialog 3 and runs clearTrackInfoTask and clearTrackInfoItem before setting
 * any field. The title and description come from the item, and the other fields are empty.
 * showTrackFields copies them all and resets the scroll.
 */
package com.prisalix;

final class Audioplayer_1613031797_dc46fbe40aShowInfoRunnable implements Runnable {
    final Audioplayer_1613031797_dc46fbe40a outer;
    final AudioItem item;

    Audioplayer_1613031797_dc46fbe40aShowInfoRunnable(final Audioplayer_1613031797_dc46fbe40a outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.clearTrackInfoItem();
        this.outer.trackTitle = item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = item.description;
        this.outer.showTrackFields();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
