/*
 * Runnable that closes dialog 3 on the given Audio59722 and shows a long toast saying the track
 * info could not be got.
 */
package com.mivorio.dev452380.app456450;

import android.widget.Toast;

final class ShowInfoErrorTask implements Runnable
{
	final Audio59722 audio;

	ShowInfoErrorTask(final Audio59722 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
