/*
 * Handles a failed track-info lookup on the activity: it closes the progress dialog and shows a
 * long toast saying the info could not be fetched.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio140805 activity;

    TrackInfoFailedRunnable(final Audio140805 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio140805.DIALOG_PROGRESS);
        // The progress dialog is removed before the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
