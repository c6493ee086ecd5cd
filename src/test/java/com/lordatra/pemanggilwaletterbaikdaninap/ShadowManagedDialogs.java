/*
 * Replaces the Activity shadow's handling of showDialog, removeDialog and dismissDialog with calls
 * into Activity's real methods. Each method passes straight through a reflector bound to
 * realActivity, the activity instance this shadow belongs to.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part in managed dialogs: Android's own Activity code runs for showDialog,
 * removeDialog and dismissDialog, so onPrepareDialog runs on every show, removeDialog closes the
 * dialog and a recreated activity restores the dialogs it had. Robolectric's ShadowActivity keeps
 * its own bookkeeping for these instead. Set for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    protected void showDialog(int id) {
        // The one-argument form goes through the two-argument one, so both reach the same real
        // code.
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The @Direct reflector method calls Activity's own code and skips the shadow. Without
        // @Direct, the call would land back in this method.
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityReflector {

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);

        @Direct
        void dismissDialog(int id);
    }
}
