/*
 * Once track info arrives, this callback fills one AudioplayerActivity's track fields and opens
 * Audio548943.TRACK_INFO_DIALOG. The item supplies the location and the description. The
 * TrackInfo, when present, supplies the artist, title and album. The comment is set to empty.
 */
package com.prisalix;

final class AudioplayerActivityTrackInfoCallback implements TrackInfoCallback
{
   final AudioplayerActivity owner;
   final AudioItem audioItem;

   AudioplayerActivityTrackInfoCallback(AudioplayerActivity owner, AudioItem audioItem)
   {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
      AudioplayerActivity.resetTrackState(this.owner);
      owner.trackLocation = this.audioItem.title;
      // A null info leaves artist, title and album as empty strings, not nulls.
      if (trackInfo != null)
      {
         owner.trackArtist = trackInfo.artist;
         owner.trackTitle = trackInfo.title;
         owner.trackAlbum = trackInfo.album;
      }
      else
         owner.trackArtist = owner.trackTitle = owner.trackAlbum = "";
      owner.trackComment = "";
      owner.trackDescription = this.audioItem.description;
      AudioplayerActivity.showTrackInfo(this.owner);
      owner.showingTrackInfo = true;
      AudioplayerActivity.clearTrackState(this.owner);
      owner.showDialog(Audio548943.TRACK_INFO_DIALOG);
   }
}
