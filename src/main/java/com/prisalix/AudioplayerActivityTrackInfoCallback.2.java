/*
 * When track info arrives, it fills the details fields: the title and description always come from
 * the item, while artist, album and year come from the info. It then marks details as showing and
 * opens dialog 2.
 */
package com.prisalix;

final class AudioplayerActivityTrackInfoCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        this$0.detailsTitle = item.title;
        // A null result still opens the dialog, with an empty artist, album and year.
        if (trackinfo != null)
        {
            this$0.detailsArtist = trackinfo.artist;
            this$0.detailsAlbum = trackinfo.album;
            this$0.detailsYear = trackinfo.year;
        } else
        {
            this$0.detailsArtist = "";
            this$0.detailsAlbum = "";
            this$0.detailsYear = "";
        }
        // The comment field is blanked on every path.
        this$0.detailsComment = "";
        this$0.detailsDescription = item.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingDetails = true;
        AudioplayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }

    final AudioplayerActivity this$0;
    final AudioItem item;

    AudioplayerActivityTrackInfoCallback(AudioplayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
