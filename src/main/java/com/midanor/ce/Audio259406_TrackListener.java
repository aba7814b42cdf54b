/*
 * Hands a stream's loaded track info to the owner for this item, and records the uri when loading
 * fails with one of two StreamInfoLoader errors.
 */
package com.midanor.ce;

final class Audio259406_TrackListener implements TrackListener {
	final Audio259406 owner;
	final AudioItem item;
	
    Audio259406_TrackListener(Audio259406 owner, AudioItem item)
    {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo stats)
    {
		owner.showTrackInfo(item, stats);
	}

    @Override
    public final void onTrackInfoError(String uri, int errorCode)
    {
		switch (errorCode) {
		case StreamInfoLoader.ERROR_HTTP_STATUS:
		case StreamInfoLoader.ERROR_NOT_LISTENER_PAGE:
			// Only these two errors remember the stream's uri; any other code is ignored.
			owner.lastBadHtml = uri;
			break;
		}
	}

}
