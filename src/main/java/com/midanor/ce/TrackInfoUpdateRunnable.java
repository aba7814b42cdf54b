/*
 * Closes dialog 3, stops the blinking and starts the refresh animation. It then opens dialog 2 for
 * the item with only its title and description filled, clearing every other track-info field to an
 * empty string.
 */
package com.midanor.ce;

final class TrackInfoUpdateRunnable implements Runnable {

    final Audio259393 owner;
    final AudioItem item;

    TrackInfoUpdateRunnable(Audio259393 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        this.owner.removeDialog(3);
        this.owner.stopBlinking();

        this.owner.startRefreshAnimation();

        this.owner.trackInfoTitle = this.item.title;

        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;
        // The fields are all set before updatePlaylistView and showDialog(2), so both read this
        // item's values.
        this.owner.updatePlaylistView();

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
