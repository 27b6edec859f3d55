/*
 * Shows details from the item's own texts: it removes dialog 3, runs two activity helpers, fills
 * the details fields with the title and description, and opens dialog 2.
 */
package com.prisalix;

final class AudioplayerActivityShowInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        AudioplayerActivity.access$5500(this$0);
        this$0.detailsTitle = item.title;
        // The artist, album, year and comment are blanked, so nothing from an earlier track is
        // left in them.
        this$0.detailsArtist = "";
        this$0.detailsAlbum = "";
        this$0.detailsYear = "";
        this$0.detailsComment = "";
        this$0.detailsDescription = item.description;
        AudioplayerActivity.access$5100(this$0);
        this$0.showingDetails = true;
        this$0.showDialog(2);
    }

    final AudioplayerActivity this$0;
    final AudioItem item;

    AudioplayerActivityShowInfoRunnable(AudioplayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
