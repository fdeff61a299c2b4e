/*
 * Ends a failed lookup on the Audio59716 screen. The track info fields, infoTask and
 * gettingTrackInfo are left untouched; only the progress dialog and a long toast change.
 */
package com.mivorio.dev452380.app456450;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio59716TrackInfoError
    implements Runnable
{

    final Audio59716 audio;

    Audio59716TrackInfoError(Audio59716 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
