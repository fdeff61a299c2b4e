/*
 * Removes dialog 3 from Audio59721 and shows the unable_to_get_track_info string as a long toast,
 * leaving the track-info fields unchanged.
 */
package com.mivorio.dev452380.app456450;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio59721 outer;

    TrackInfoErrorRunnable(Audio59721 a) {
        outer = a;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
