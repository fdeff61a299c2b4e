/*
 * Reports a failed track info lookup on the Audio59718 screen. trackInfoTask, gettingTrackInfoItem
 * and the info fields are left untouched; only the progress dialog goes and a long toast shows.
 */
package com.mivorio.dev452380.app456450;

import android.widget.Toast;

final class Audio59718TrackInfoError implements Runnable {
    final Audio59718 owner;
     
    Audio59718TrackInfoError(final Audio59718 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
