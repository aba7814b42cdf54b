package com.midanor.ce;

/**
 * Routes one item's track info results to its Audio259393 owner.
 */
final class NowPlayingTrackListener implements TrackListener {

    final Audio259393 owner;
    final AudioItem item;

    NowPlayingTrackListener(Audio259393 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /*
     * (non-Javadoc)
     * @see com.midanor.ce.TrackListener#onTrackInfoLoaded(com.midanor.ce.TrackInfo)
     */
    @Override
    public void onTrackInfoLoaded(TrackInfo stats) {
        this.owner.showTrackInfoDialog(this.item, stats);
    }

    /*
     * (non-Javadoc)
     * @see com.midanor.ce.TrackListener#onTrackInfoError(java.lang.String, int)
     */
    @Override
    public void onTrackInfoError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastHtml. Any other error is dropped
        // without notice.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
