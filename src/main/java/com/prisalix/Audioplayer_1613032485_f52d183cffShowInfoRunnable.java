package com.prisalix;

/**
 * Fallback that shows the selected track with only its title and description, all other details blank.
 */
final class Audioplayer_1613032485_f52d183cffShowInfoRunnable implements Runnable {
	/**
	 * Both fields are set once at construction, so this always shows the same item.
	 */
	final Audioplayer_1613032485_f52d183cff outer;

	Audioplayer_1613032485_f52d183cffShowInfoRunnable(Audioplayer_1613032485_f52d183cff param, AudioItem audioitem) {
		super();
		outer = param;
		selectedAudio = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
		outer.clearTrackInfoTask();
		// The item is cleared before the fields change here, while Audioplayer_1613032485_f52d183cffTrackInfoCallback clears it after
		// refreshing.
		outer.clearTrackInfoItem();
		outer.trackTitle = selectedAudio.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		// The genre is blank in both helpers, so the extra line is always empty for this player.
		outer.trackGenre = "";
		outer.trackPath = selectedAudio.description;
		outer.refreshDisplay();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio548943.TRACK_INFO_DIALOG);
	}

	final AudioItem selectedAudio;
}
