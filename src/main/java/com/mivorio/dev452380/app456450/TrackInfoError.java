package com.mivorio.dev452380.app456450;

import android.widget.Toast;

/**
 * Reports error on getting track info.
 */
final class TrackInfoError implements Runnable {
    final Audio59724 audio;
    public TrackInfoError(final Audio59724 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // The progress dialog is removed and a toast is shown; no track-info dialog appears.
        audio.removeDialog(Audio59724.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
