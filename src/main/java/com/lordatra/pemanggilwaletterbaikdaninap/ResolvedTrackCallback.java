/*
 * Routes the result of a metadata fetch for one AudioItem back to the activity. A resolved track
 * goes with that item to the activity's static handler, and some errors leave their message in the
 * activity's errorMessage field.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * Callback for one AudioItem. A resolved track is handed to handleResolvedTrack together with that
 * item.
 */
final class ResolvedTrackCallback implements MetadataFetchTask.AudioItemCallback {
    final Audio140805 activity;
    final AudioItem item;

    ResolvedTrackCallback(final Audio140805 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        // Passes the item kept at construction, so the handler knows which item the track was
        // resolved for.
        Audio140805.handleResolvedTrack(this.activity, this.item, track);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -1 and -3 store the message on the activity. Status -2 and any other
        // value are dropped silently.
        switch(status) {
            case -3:
            case -1:
                this.activity.errorMessage = message;
                return;
            case -2:
            default:
                return;
        }
    }
}
