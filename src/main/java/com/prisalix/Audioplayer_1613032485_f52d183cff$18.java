package com.prisalix;

/**
 * Fallback that shows the selected track with only its title and path, all other details blank.
 */
final class TrackInfoResetRunnable implements Runnable {
	final Audioplayer_1613032485_f52d183cff outer;

	TrackInfoResetRunnable(Audioplayer_1613032485_f52d183cff param, AudioItem audioitem) {
		super();
		outer = param;
		selectedAudio = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1613032485_f52d183cff.hideProgress(outer);
		// Playback is cleared before the fields change here, while TrackInfoReceiver clears it
		// after refreshing.
		Audioplayer_1613032485_f52d183cff.clearPlayback(outer);
		outer.trackTitle = selectedAudio.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackGenre = "";
		outer.trackPath = selectedAudio.path;
		Audioplayer_1613032485_f52d183cff.refreshDisplay(outer);
		outer.trackLoaded = true;
		outer.showDialog(2);
	}

	final AudioItem selectedAudio;
}
