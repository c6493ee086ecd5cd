// Stands in for android.support.v4.view.g (a menu item helper of the app's shrunk support library build), an obfuscated support-library name no registry serves.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Shows a busy state on a menu item: while busy the item is disabled.
 */
public final class g {

    private g() {
    }

    /** Starts the busy state. */
    public static void b(MenuItem item) {
        item.setEnabled(false);
    }

    /** Stops the busy state. */
    public static void a(MenuItem item) {
        item.setEnabled(true);
    }
}
