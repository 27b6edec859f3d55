/*
 * Listener made for one track: fetched metadata goes, with that track, to onTrackMetadataLoaded,
 * which sets the activity's track info.
 */
package com.prisalix;

final class AudioplayerActivityMetadataListener implements MetadataFetchTask.Listener
{
   final AudioplayerActivity owner;
   final AudioItem audioItem;

   AudioplayerActivityMetadataListener(AudioplayerActivity owner, AudioItem audioItem)
   {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void onMetadataFetched(TrackMetadata trackMetadata)
   {
      AudioplayerActivity.onTrackMetadataLoaded(this.owner, this.audioItem, trackMetadata);
   }

   @Override
   public final void onError(String message, int errorType)
   {
      // Only error types -3 and -1 store their message in lastBadHtml; any other error leaves it
      // unchanged.
      if ((errorType == -3) || (errorType == -1))
         this.owner.lastBadHtml = message;
   }
}
