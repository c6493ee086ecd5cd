/*
 * Applies a finished track-info lookup for one item to the activity. It closes the progress
 * dialog, resets and refills the activity's track fields from the result and the item, refreshes
 * the screen and opens the info dialog.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio140805 activity;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio140805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // The progress dialog is removed first, then the old info is cleared before the new fields
        // are set.
        this.activity.removeDialog(Audio140805.DIALOG_PROGRESS);
        Audio140805.clearTrackInfo(this.activity);
        // The title and id come from the item, not the lookup, so they are set even when info is
        // null.
        this.activity.itemTitle = this.item.title;
        // A null result leaves track, album and artwork as empty strings, never null.
        if (info != null) {
            this.activity.trackName = info.trackName;
            this.activity.albumName = info.albumName;
            this.activity.artworkUrl = info.artworkUrl;
        } else {
            this.activity.trackName = "";
            this.activity.albumName = "";
            this.activity.artworkUrl = "";
        }
        this.activity.extraInfo = "";
        this.activity.itemId = this.item.id;
        Audio140805.updateTrackFields(this.activity);
        // The loaded flag is set only after the fields are updated, and the info dialog is shown
        // last.
        this.activity.trackInfoLoaded = true;
        Audio140805.refreshDisplay(this.activity);
        this.activity.showDialog(Audio140805.DIALOG_INFO);
    }
}
