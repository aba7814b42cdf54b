/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched,
 * with the owner as the toast's Context.
 */
package com.midanor.ce;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio259393 owner;

    TrackInfoErrorRunnable(Audio259393 owner) {
        this.owner = owner;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
