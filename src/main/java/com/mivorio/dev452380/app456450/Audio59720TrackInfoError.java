/*
 * Runnable that closes dialog 3 on Audio59720 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev452380.app456450;

import android.widget.Toast;

final class Audio59720TrackInfoError implements Runnable {

    final Audio59720 outer;

    Audio59720TrackInfoError(Audio59720 audio59720) {
        outer = audio59720;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
