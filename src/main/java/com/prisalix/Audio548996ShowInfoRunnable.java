/*
 * Opens dialog 2 for one AudioItem with only its title and description, after removing dialog 3,
 * calling clearTrackInfo and resetTrackInfo, and blanking the other text fields; applyTrackInfo
 * runs once the fields are set.
 */
package com.prisalix;

final class Audio548996ShowInfoRunnable
	implements Runnable
{
	final Audio548996 outer;
	final AudioItem _val$item;
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.resetTrackInfo();
		outer.trackInfoTitle = _val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = _val$item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio548996ShowInfoRunnable(Audio548996 audio548996, AudioItem audioitem) {
		outer = audio548996;
		_val$item = audioitem;
	}
}
