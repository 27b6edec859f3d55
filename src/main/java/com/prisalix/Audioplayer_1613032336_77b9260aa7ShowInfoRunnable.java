package com.prisalix;

final class Audioplayer_1613032336_77b9260aa7ShowInfoRunnable implements Runnable {
    final Audioplayer_1613032336_77b9260aa7 owner;
    final AudioItem item;

    Audioplayer_1613032336_77b9260aa7ShowInfoRunnable(
            Audioplayer_1613032336_77b9260aa7 audioplayer_1613032336_77b9260aa7,
            AudioItem item) {
        owner = audioplayer_1613032336_77b9260aa7;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1613032336_77b9260aa7.clearTrackInfo(owner);
        // Here prepareTrackInfo runs before any field is set. The callback calls it after the
        // views are updated and the flag is set.
        Audioplayer_1613032336_77b9260aa7.prepareTrackInfo(owner);
        // This sets the same fields as the track info callback, but with no metadata: only the
        // title and description come from the item.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.description;
        // Called through this class so its static version copies infoComment and infoPath before
        // the base update.
        Audioplayer_1613032336_77b9260aa7.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }
}
