package com.lordatra.pemanggilwaletterbaikdaninap;

final class Audio140805$18 implements Runnable {
    final Audio140805 outer;
    final AudioItem val$item;

    Audio140805$18(final Audio140805 audio, AudioItem audioItem) {
        this.outer = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio140805.clearTrackInfo(this.outer);
        Audio140805.refreshDisplay(this.outer);
        this.outer.itemTitle = this.val$item.title;
        this.outer.trackName = "";
        this.outer.albumName = "";
        this.outer.artworkUrl = "";
        this.outer.extraInfo = "";
        this.outer.itemId = this.val$item.id;
        Audio140805.updateTrackFields(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
