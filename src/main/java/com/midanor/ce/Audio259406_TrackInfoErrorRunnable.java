/*
 * Runs when a track's info can't be fetched: it drops the owner's progress dialog and shows a long
 * toast saying so.
 */
package com.midanor.ce;

import android.widget.Toast;

final class Audio259406_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio259406.DIALOG_PROGRESS);
		// The progress dialog is removed before the toast appears.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    Audio259406_TrackInfoErrorRunnable(Audio259406 owner)
    {
		this.owner = owner;
	}

	final Audio259406 owner;
}
