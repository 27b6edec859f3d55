package com.prisalix;

/**
 * Fallback that shows the info dialog with only the item's title and description, clearing the
 * other fields.
 */
final class Audioplayer_1613031797_dc46fbe40aShowInfoRunnable implements Runnable {
    final Audioplayer_1613031797_dc46fbe40a outer$0;
    final AudioItem val$item;

    Audioplayer_1613031797_dc46fbe40aShowInfoRunnable(final Audioplayer_1613031797_dc46fbe40a outer$0, final AudioItem val$item) {
        this.outer$0 = outer$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it does not stay on screen under dialog 2.
        this.outer$0.removeDialog(3);
        this.outer$0.clearTrackInfoTask();
        this.outer$0.clearTrackInfoItem();
        this.outer$0.trackTitle = val$item.title;
        this.outer$0.trackArtist = "";
        this.outer$0.trackAlbum = "";
        this.outer$0.trackGenre = "";
        this.outer$0.trackComment = "";
        this.outer$0.trackDescription = val$item.description;
        this.outer$0.showTrackFields();
        this.outer$0.showingTrackInfo = true;
        this.outer$0.showDialog(2);
    }
}
