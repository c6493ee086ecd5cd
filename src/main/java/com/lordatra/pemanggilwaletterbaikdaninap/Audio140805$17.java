package com.lordatra.pemanggilwaletterbaikdaninap;

final class Audio140805$17 implements TrackInfoListener {
    final Audio140805 outer;
    final AudioItem val$item;

    Audio140805$17(final Audio140805 audio, AudioItem audioItem) {
        this.outer = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed first, then the old info is cleared before the new fields are set.
        this.outer.removeDialog(3);
        Audio140805.clearTrackInfo(this.outer);
        this.outer.itemTitle = this.val$item.title;
        // A null result leaves track, album and artwork as empty strings, never null.
        if (info != null) {
            this.outer.trackName = info.trackName;
            this.outer.albumName = info.albumName;
            this.outer.artworkUrl = info.artworkUrl;
        } else {
            this.outer.trackName = "";
            this.outer.albumName = "";
            this.outer.artworkUrl = "";
        }
        this.outer.extraInfo = "";
        this.outer.itemId = this.val$item.id;
        Audio140805.updateTrackFields(this.outer);
        // The loaded flag is set only after the fields are updated, and dialog 2 is shown last.
        this.outer.trackInfoLoaded = true;
        Audio140805.refreshDisplay(this.outer);
        this.outer.showDialog(2);
    }
}
