/*
 * Handles a track-info lookup result for one AudioItem on the Audio548996 activity: artist, album
 * and year come from the result or are blanked when it is null, title and description come from
 * the item, and dialog 2 is then shown.
 */
package com.prisalix;

final class Audio548996TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio548996 outer;
	final AudioItem _val$item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = _val$item.title;
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = _val$item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.resetTrackInfo();
		outer.showDialog(2);
	}

	Audio548996TrackInfoCallback(Audio548996 audio548996, AudioItem audioitem) {
		outer = audio548996;
		_val$item = audioitem;
	}
}
