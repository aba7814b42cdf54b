package com.midanor.ce;

final class Audio259406_TrackInfoCallback implements TrackInfoCallback
{
    final Audio259406 owner;
    final AudioItem item;
    
    Audio259406_TrackInfoCallback(Audio259406 o, AudioItem i)
    {
        owner = o;
        item = i;
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // With null info, artist, album and year are cleared so values from an earlier track don't
        // remain.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        // Locks are released above and acquired again only after the fields are updated.
        owner.updateRefreshItem();
        owner.showDialog(2);
    }
}
