/*
 * Puts an item without track details on the activity. DIALOG_PROGRESS is removed and
 * clearTrackInfo and refreshDisplay run. The item's title and id are then set, the track, album,
 * artwork and extra fields are blanked, and updateTrackFields runs. trackInfoLoaded is set before
 * DIALOG_INFO is shown.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

final class NoTrackInfoRunnable implements Runnable {
    final Audio140805 activity;
    final AudioItem item;

    NoTrackInfoRunnable(final Audio140805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio140805.DIALOG_PROGRESS);
        Audio140805.clearTrackInfo(this.activity);
        Audio140805.refreshDisplay(this.activity);
        this.activity.itemTitle = this.item.title;
        this.activity.trackName = "";
        this.activity.albumName = "";
        this.activity.artworkUrl = "";
        this.activity.extraInfo = "";
        this.activity.itemId = this.item.id;
        Audio140805.updateTrackFields(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(Audio140805.DIALOG_INFO);
    }
}
