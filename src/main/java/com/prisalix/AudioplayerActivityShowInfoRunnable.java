/*
 * Shows the track info dialog from the playlist item alone: it closes the progress dialog, clears
 * the pending task and item, and fills the helper fields from the item's title and description.
 */
package com.prisalix;

final class AudioplayerActivityShowInfoRunnable implements Runnable
{
   final AudioplayerActivity owner;
   final AudioItem audioItem;

   AudioplayerActivityShowInfoRunnable(AudioplayerActivity owner, AudioItem audioItem)
   {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
      AudioplayerActivity.resetTrackState(this.owner);
      AudioplayerActivity.clearTrackState(this.owner);
      owner.trackLocation = this.audioItem.title;
      // The other helper fields are blanked, so text from an earlier track does not show.
      owner.trackArtist = "";
      owner.trackTitle = "";
      owner.trackAlbum = "";
      owner.trackComment = "";
      owner.trackDescription = this.audioItem.description;
      // The helper fields must be set before this call, since it copies them into the dialog's
      // fields; the empty trackTitle lands in the year's place.
      AudioplayerActivity.showTrackInfo(this.owner);
      owner.showingTrackInfo = true;
      owner.showDialog(Audio548943.TRACK_INFO_DIALOG);
   }
}
