/*
 * Turns the tags read from an item into the owner's track info dialog. It clears the progress
 * state, copies the item's title and description plus the tags into the owner's fields, refreshes
 * the list and shows the dialog.
 */
package com.midanor.ce;

final class Audio259406_TrackInfoCallback implements TrackInfoCallback
{
    final Audio259406 owner;
    final AudioItem item;
    
    Audio259406_TrackInfoCallback(Audio259406 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info)
    {
        // The progress dialog is removed before the track info dialog is shown at the end.
        owner.removeDialog(Audio259406.DIALOG_PROGRESS);
        owner.stopBlinking();
        // The title always comes from the playlist item, never from the file's tags.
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
        // A tag result carries no shoutcast text, so that field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        // Blinking stops above; the refresh item is updated only after the fields are.
        owner.updateRefreshItem();
        owner.showDialog(Audio259406.DIALOG_AUDIO_TRACKINFO);
    }
}
