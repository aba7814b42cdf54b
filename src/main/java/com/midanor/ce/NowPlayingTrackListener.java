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
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.showTrackInfoDialog(this.item, trackInfo);
    }

    /*
     * (non-Javadoc)
     * @see com.midanor.ce.TrackListener#onTrackInfoError(java.lang.String, int)
     */
    @Override
    public void onTrackInfoError(String uri, int errorCode) {
        // Only these two codes keep the stream's uri in lastHtml, so hasNewHtml skips it next time.
        // Any other error is dropped without notice.
        switch (errorCode) {
            case StreamInfoLoader.ERROR_HTTP_STATUS:
            case StreamInfoLoader.ERROR_NOT_LISTENER_PAGE:
                this.owner.lastHtml = uri;
                break;
            default:
                break;
        }
    }
}
