/*
 * Fills Audio549025's info fields when a lookup finishes and shows dialog 2. Title and description
 * come from the item; artist, album and year come from the TrackInfo.
 */
package com.prisalix;

final class Audio549025TrackInfoCallback implements TrackInfoCallback {
    final Audio549025 owner;
    final AudioItem item;

    Audio549025TrackInfoCallback(Audio549025 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio549025.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with those three fields blank.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio549025.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        // prepareTrackInfo runs here after the views are updated.
        Audio549025.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
