package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * Callback for one AudioItem. A resolved track is handed to handleResolvedTrack together with that
 * item.
 */
final class Audio140805$16 implements MetadataFetchTask.AudioItemCallback {
    final Audio140805 outer;
    final AudioItem val$item;

    Audio140805$16(final Audio140805 audio, AudioItem audioItem) {
        this.outer = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Audio140805.handleResolvedTrack(this.outer, this.val$item, track);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -1 and -3 store the message on the outer object. Status -2 and any other
        // value are dropped silently.
        switch(status) {
            case -3:
            case -1:
                this.outer.errorMessage = message;
                return;
            case -2:
            default:
                return;
        }
    }
}
