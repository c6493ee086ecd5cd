package com.lordatra.pemanggilwaletterbaikdaninap;

import android.widget.Toast;

final class Audio140805$19 implements Runnable {
    final Audio140805 outer;

    Audio140805$19(final Audio140805 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
