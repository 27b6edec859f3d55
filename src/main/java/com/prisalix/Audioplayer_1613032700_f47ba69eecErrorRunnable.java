package com.prisalix;

import android.widget.Toast;

/**
 * Informa de que no se pudo obtener la información de la pista.
 */
final class Audioplayer_1613032700_f47ba69eecErrorRunnable implements Runnable {
    final Audioplayer_1613032700_f47ba69eec outer;

    Audioplayer_1613032700_f47ba69eecErrorRunnable(Audioplayer_1613032700_f47ba69eec activity) {
        this.outer = activity;
    }

    /**
     * Only tidies up and reports the failure. No info field is touched and DIALOG_TRACK_INFO is
     * not opened.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open behind the
        // message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
