/*
 * Shows the track info dialog for an item with no tags, filling the owner's fields only from the
 * item's title and description.
 */
package com.midanor.ce;

final class Audio259406_TrackInfoUpdateRunnable
    implements Runnable
{
	final Audio259406 owner;
	
    Audio259406_TrackInfoUpdateRunnable(Audio259406 owner, AudioItem item)
    {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run()
    {
        owner.removeDialog(Audio259406.DIALOG_PROGRESS);
        owner.stopBlinking();
        // Unlike Audio259406_TrackInfoCallback, the refresh item is updated before the fields
        // change; artist, album and year are always empty here.
        owner.updateRefreshItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // The flag is set before the dialog is shown, in the same order
        // Audio259406_TrackInfoCallback uses.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio259406.DIALOG_AUDIO_TRACKINFO);
    }

    final AudioItem item;
}
