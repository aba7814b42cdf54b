package com.midanor.ce;

import android.widget.Toast;

final class Audio259406_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
		// Dialog 3 is removed before the toast appears.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

    Audio259406_TrackInfoErrorRunnable(Audio259406 o)
    {
		owner = o;
	}

	final Audio259406 owner;
}
