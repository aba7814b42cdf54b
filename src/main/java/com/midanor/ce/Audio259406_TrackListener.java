package com.midanor.ce;

final class Audio259406_TrackListener implements TrackListener {
	final Audio259406 owner;
	final AudioItem item;
	
    Audio259406_TrackListener(Audio259406 o, AudioItem i)
    {
		owner = o;
		item = i;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo stats)
    {
		owner.showTrackInfo(item, stats);
	}

    @Override
    public final void onTrackInfoError(String html, int error)
    {
		switch (error) {
		case -3:
		case -1:
			// Only errors -1 and -3 keep the HTML; any other code is ignored.
			owner.lastBadHtml = html;
			break;
		}
	}

}
