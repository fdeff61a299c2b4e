/*
 * Removes the dialog with id 3 from the given Audio59723 activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.mivorio.dev452380.app456450;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    private Audio59723 audio = null;

    TrackInfoFailedRunnable(Audio59723 activity ) {
        super();
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
