/*
 * Runs when track info arrives. It closes dialog 3, stops the blinking, and copies the item's
 * title and description plus the artist, album and year (when present) into the owner's track-info
 * fields. It then refreshes the playlist view and opens dialog 2, which reads these fields.
 */
package com.midanor.ce;

final class NowPlayingTrackInfoCallback implements TrackInfoCallback {

    final Audio259393 owner;
    final AudioItem item;

    NowPlayingTrackInfoCallback(Audio259393 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    /*
     * (non-Javadoc)
     * @see com.midanor.ce.TrackInfoCallback#onResult(com.midanor.ce.TrackInfo)
     */
    @Override
    public void onResult(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();

        this.owner.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year to empty strings, so nothing from a previous
        // track is shown.
        if (trackInfo != null) {

            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;

        } else {

            // No track info available
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is cleared on both paths.
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;
        this.owner.updatePlaylistView();

        this.owner.showingTrackInfo = true;
        this.owner.startRefreshAnimation();
        this.owner.showDialog(2);
    }
}
