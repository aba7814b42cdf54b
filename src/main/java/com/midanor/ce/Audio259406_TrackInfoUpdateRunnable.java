package com.midanor.ce;

final class Audio259406_TrackInfoUpdateRunnable
    implements Runnable
{
	final Audio259406 owner;
	
    Audio259406_TrackInfoUpdateRunnable(Audio259406 o, AudioItem i)
    {
		owner = o;
		item = i;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        // Unlike the TrackInfoCallback path, locks are reacquired before the fields change;
        // artist, album and year are always empty here.
        owner.updateRefreshItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
}
